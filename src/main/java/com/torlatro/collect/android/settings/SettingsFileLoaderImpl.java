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
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.application.Collect;

/**
 * Component that loads a settings file to the shared preferences.
 */

public class SettingsFileLoaderImpl implements SettingsFileLoader {

    private final static String TAG = "SettingsFileLoaderImpl";

    private final static Set<String> ALLOWED_CLASSES = new HashSet<>(Arrays.asList(
            "java.util.HashMap", "java.util.HashSet", "java.lang.String", "java.lang.Number",
            "java.lang.Boolean", "java.lang.Integer", "java.lang.Long", "java.lang.Float",
            "java.lang.Double"));

    /**
     * An object stream over a settings file that resolves only the classes a settings file holds.
     */
    static ObjectInputStream openSettings(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!ALLOWED_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in settings file");
                }
                return super.resolveClass(desc);
            }
        };
    }

    @Override
    public boolean loadSharedPreferencesFromFile(File src, boolean doesNotAllowTransferOfControl,
            Boolean dedicated, Activity activity) {
        ObjectInputStream input = null;
        FileInputStream fileInput = null;
        try {
            fileInput = new FileInputStream(src);
            input = openSettings(fileInput);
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

            SharedPreferences adminSettings = Collect.getWorkspaceAdminSettings();
            final String currentDataStorageLocation = adminSettings.getString("data_storage_location", null);
            prefEdit = adminSettings.edit();
            prefEdit.clear();
            if (doesNotAllowTransferOfControl && currentDataStorageLocation != null) {
                prefEdit.putString("data_storage_location", currentDataStorageLocation);
            }
            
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
            IOUtils.closeQuietly(fileInput);
        }
        return true;
    }
}
