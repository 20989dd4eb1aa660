package com.torlatro.collect.android.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.torlatro.collect.android.quicksetup.DownloadDeviceConfigurationListener;
import com.torlatro.collect.android.workspace.Workspace;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.application.Collect;

/**
 * Component that loads a settings file to the shared preferences.
 */

public class SettingsFileLoaderImpl implements SettingsFileLoader {

    private final static String TAG = "SettingsFileLoaderImpl";

    @Override
    public boolean loadSharedPreferencesFromFile(File src, boolean doesNotAllowTransferOfControl,
            Boolean dedicated, Activity activity) {
        ObjectInputStream input = null;
        try {
            input = new ObjectInputStream(new FileInputStream(src));
            SharedPreferences.Editor prefEdit;

            Workspace workspace = Collect.getCurrentWorkspace();

            final String currentWorkspaceName = workspace.getName();
            final boolean currentWorkspaceIsDedicated = workspace.isDedicated();
            final boolean currentDoesNotAllowTransferControlSetting = workspace.doesNotAllowTransferOfControl();
            final SharedPreferences currentPrefs = workspace.getGeneralSettings();

            // Get server settings of current workspace
            final Map<String, Object> serverSettings = new HashMap<>();

            Map<String, Object> currentPrefsMap = new HashMap<>(currentPrefs.getAll());
            for (String key : currentPrefsMap.keySet()) {
                if (key.startsWith("workspace_server_setting_")) {
                    boolean value = currentPrefs.getBoolean(key, false);
                    serverSettings.put(key, value);
                }
            }

            final String currentClientName = currentPrefs.getString("client_name", "");

            final Map<String, ?> entries;
            SharedPreferences.Editor transferEdit = currentPrefs.edit();
            transferEdit.clear();

            prefEdit = transferEdit;

            // first object is preferences
            entries = (Map<String, ?>) input.readObject();

            // This flag keeps track of whether the settings file specified a workspace name
            boolean fileSpecifiesWorkspaceName = false;

            // This flag keeps track of whether the settings file specified dedicated or not
            boolean fileSpecifiesDedicatedVsWorkProfile = false;

            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();

                if (v instanceof Boolean) {
                    prefEdit.putBoolean(key, (Boolean) v);
                } else if (v instanceof Float) {
                    prefEdit.putFloat(key, (Float) v);
                } else if (v instanceof Integer) {
                    prefEdit.putInt(key, (Integer) v);
                } else if (v instanceof Long) {
                    prefEdit.putLong(key, (Long) v);
                } else if (v instanceof String) {
                    prefEdit.putString(key, ((String) v));
                }

                // we have previously set fileSpecifiesWorkspaceName and
                // fileSpecifiesDedicatedVsWorkProfile to false. Now we're checking to see if this
                // setting is one of the settings that tells us if the settings file specifies a
                // workspace name or specifies dedicated.
                if ("workspace_name".equals(key)) {
                    fileSpecifiesWorkspaceName = true;
                } else if ("workspace_dedicated".equals(key)) {
                    fileSpecifiesDedicatedVsWorkProfile = true;
                }
            }

            // If the settings file didn't specify a workspace, then we should keep the name we
            // currently have on the phone
            if (!fileSpecifiesWorkspaceName) {
                prefEdit.putString("workspace_name", currentWorkspaceName);
            }

            // If the settings file didn't tell us dedicated vs work profile, then we should keep
            // the dedicated vs work profile setting we currently have on the phone.
            if (!fileSpecifiesDedicatedVsWorkProfile) {
                prefEdit.putBoolean("workspace_dedicated", currentWorkspaceIsDedicated);
            }

            // Restore the server settings from the current workspace
            for (Map.Entry<String, Object> entry : serverSettings.entrySet()) {
                prefEdit.putBoolean(entry.getKey(), (Boolean) entry.getValue());
            }

            // Restore the client name if we're supposed to
            if ((StringUtils.isNotBlank(currentClientName) && currentWorkspaceIsDedicated) || currentDoesNotAllowTransferControlSetting) {
                prefEdit.putString("client_name", currentClientName);
            }

            // An explicitly given dedicated setting takes precedence over the settings file
            if (dedicated != null) {
                prefEdit.putBoolean("workspace_dedicated", dedicated);
            }

            // If the activity supports it, apply any pending credentials
            if (activity instanceof DownloadDeviceConfigurationListener) {
                DownloadDeviceConfigurationListener listener = (DownloadDeviceConfigurationListener) activity;
                listener.applyAnyPendingCredentials(prefEdit);
            }

            prefEdit.commit();

            Utils.saveWorkspaceName(workspace.getName(), workspace.getRootFolder());

            prefEdit = Collect.getWorkspaceAdminSettings().edit();
            prefEdit.clear();
            
            // second object is admin prefs
            Map<String, ?> adminPreferences = (Map<String, ?>) input.readObject();
            for (Map.Entry<String, ?> entry : adminPreferences.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();

                if (v instanceof Boolean) {
                    prefEdit.putBoolean(key, (Boolean) v);
                } else if (v instanceof Float) {
                    prefEdit.putFloat(key, (Float) v);
                } else if (v instanceof Integer) {
                    prefEdit.putInt(key, (Integer) v);
                } else if (v instanceof Long) {
                    prefEdit.putLong(key, (Long) v);
                } else if (v instanceof String) {
                    if (doesNotAllowTransferOfControl && key.equals("data_storage_location")) {
                        // In this case the data storage location is not taken from the file
                        continue;
                    } else {
                        prefEdit.putString(key, ((String) v));
                    }
                }
            }

            prefEdit.commit();
        } catch (Exception e) {
            Log.e(TAG, "Could not install settings file: " + e.getMessage(), e);
            // write stack trace to errors.txt
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, activity);
            
            return false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }
}
