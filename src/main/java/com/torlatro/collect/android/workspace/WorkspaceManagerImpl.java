package com.torlatro.collect.android.workspace;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.raltalor.collect.android.application.Collect;

/**
 * Keeps the registered workspaces as a JSON array string under WORKSPACES_META_INFO_KEY in the
 * app-wide settings, and the active one as a root folder name under ACTIVE_WORKSPACE_KEY.
 */
public class WorkspaceManagerImpl implements WorkspaceManager {

    static final String TAG = "WorkspaceManagerImpl";

    static final String WORKSPACES_META_INFO_KEY = "workspaces_meta_info";
    static final String ACTIVE_WORKSPACE_KEY = "active_workspace";

    static final String COLLECT_WORKSPACE_ADMIN_SETTINGS_BUNDLE_NAME = "admin_prefs";
    static final String COLLECT_WORKSPACE_DATA_MIGRATION_PREFERENCES = "data-migration-preferences";

    /**
     * Held in memory only and keyed by root folder name, so both sets are lost with this instance
     * and emptied by onNewWorkspacesLifecycle.
     */
    private Set<String> unlockedWorkspaces = new HashSet<>();
    private Set<String> checkedUnconfiguredWorkspaces = new HashSet<>();

    /**
     * Starts a new Workspaces Lifecycle by resetting this class's internal state
     * (unlocked and checked-unconfigured workspaces).
     */
    @Override
    public void onNewWorkspacesLifecycle() {
        // Replacing both sets means every workspace must be unlocked and checked again in the new
        // lifecycle.
        unlockedWorkspaces = new HashSet<>();
        checkedUnconfiguredWorkspaces = new HashSet<>();
    }

    @Override
    public boolean isWorkspaceAlreadyUnlocked(String rootFolderName) {
        return unlockedWorkspaces.contains(rootFolderName);
    }

    @Override
    public void markAsUnlocked(String rootFolderName) {
        unlockedWorkspaces.add(rootFolderName);
    }

    @Override
    public boolean isAlreadyCheckedUnconfigured(String rootFolderName) {
        return checkedUnconfiguredWorkspaces.contains(rootFolderName);
    }

    @Override
    public void markAsCheckedUnconfigured(String rootFolderName) {
        checkedUnconfiguredWorkspaces.add(rootFolderName);
    }

    /**
     * If no workspace is registered yet, we'll self-register the legacy Collect workspace.
     */
    @Override
    public Workspace getCurrentWorkspace() {
        // Lookup order is the active key, then the first registered entry, then registering the
        // legacy workspace. Null is returned only when that registration throws.
        SharedPreferences appWideSettings = Collect.getAppWideSettings();
        Workspace workspace = null;

        // If there is an active workspace in preferences, return that one.
        String activeWSName = appWideSettings.getString(ACTIVE_WORKSPACE_KEY, null);
        // A blank stored name counts as no active workspace. A name with no matching entry also
        // falls through, because findWorkspace returns null for it.
        if (StringUtils.isNotBlank(activeWSName)) {
            workspace = findWorkspace(activeWSName);
        }

        // If there is actually no available workspace, and this is an older version of Collect, the
        // workspace meta-info metadata might not exist yet. We neeed to register the workspace
        // in that case.
        // If the server name was configured, retrieve that and use it as workspace name.
        if (workspace == null) {
            // This is the earliest stored entry, because the map keeps the array's order.
            workspace = findFirstAvailableWorkspace();
        }
        if (workspace == null) {
            try {
                Workspace legacyWorkspace = getCollectLegacyWorkspace(Collect.getInstance());

                if (legacyWorkspace.getRootFolder().exists()) {
                    // Use the legacy Collect workspace and add it to the meta-info.
                    String rootFolderName = legacyWorkspace.getRootFolderName();
                    String serverName = legacyWorkspace.retrieveServerName();
                    // A blank server name falls back to "Collect".
                    String wsName = StringUtils.isNotBlank(serverName) ? serverName : "Collect";
                    // Reuses the legacy bundle and folder names rather than ones derived from the
                    // root folder, so the existing settings stay attached. Registering also makes
                    // it the active workspace.
                    workspace = createWorkspace(rootFolderName, wsName, false,
                            legacyWorkspace.getGeneralSettingsBundleName(),
                            legacyWorkspace.getAdminSettingsBundleName(),
                            legacyWorkspace.getMigrationPreferencesBundleName(),
                            legacyWorkspace.getBackupInstancesFolderName(),
                            legacyWorkspace.getBackupMetadataFolderName());
                } else {
                    // Legacy root folder does not exist yet and no workspaces exist, so the user
                    // wouldn't have seen the workspaces screen yet.
                    // We still want to register the workspace in Collect's meta-info.
                    // Additionally, if the server wasn't configured yet, register it as
                    // a dedicated workspace.
                    boolean isDedicated = StringUtils.isBlank(legacyWorkspace.retrieveServerName());
                    // A workspace with no server name yet is marked dedicated. The name is always
                    // "Collect" on this path.
                    workspace = createWorkspace(
                            legacyWorkspace.getRootFolderName(),
                            "Collect",
                            isDedicated,
                            legacyWorkspace.getGeneralSettingsBundleName(),
                            legacyWorkspace.getAdminSettingsBundleName(),
                            legacyWorkspace.getMigrationPreferencesBundleName(),
                            legacyWorkspace.getBackupInstancesFolderName(),
                            legacyWorkspace.getBackupMetadataFolderName());
                }
            } catch (Exception e) {
                // The failure is logged and recorded but not rethrown, so the caller gets null.
                Log.e(TAG, "Cannot register workspace: " + e.getMessage(), e);
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
            }
        }
        return workspace;
    }

    @Override
    public List<Workspace> getAllWorkspaces() {
        // Absent or unreadable meta-info gives an empty list, never null. The list follows the
        // stored order.
        LinkedHashMap<String, Workspace> workspaceMap = loadWorkspacesAsMap();
        if (workspaceMap == null || workspaceMap.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(workspaceMap.values());
    }

    @Override
    public Workspace createWorkspace(String rootFolderName, String workspaceName, boolean isDedicated) throws WorkspaceException {
        // Every name is derived from the root folder. For example, root "ws1" gives
        // "ws1_general_settings" and "ws1_Instances_Backup".
        String generalSettingsBundleName = rootFolderName + "_general_settings";
        String adminSettingsBundleName = rootFolderName + "_admin_settings";
        String migrationPreferencesFileName = rootFolderName + "_migration_preferences";
        String backupInstancesFolderName = rootFolderName + "_Instances_Backup";
        String backupMetadataFolderName = rootFolderName + "_Metadata_Backup";

        return createWorkspace(rootFolderName, workspaceName, isDedicated,
                generalSettingsBundleName, adminSettingsBundleName, migrationPreferencesFileName,
                backupInstancesFolderName, backupMetadataFolderName);
    }

    private Workspace createWorkspace(String rootFolderName, String workspaceName, boolean isDedicated,
                                      String generalSettingsBundleName, String adminSettingsBundleName,
                                      String migrationPreferencesFileName, String backupInstancesFolderName,
                                      String backupMetadataFolderName) throws WorkspaceException {
        // The workspace is registered, and so made active, before its settings are written. If
        // registration throws, no settings are written.
        Workspace workspace = getCustomWorkspace(rootFolderName, generalSettingsBundleName,
                adminSettingsBundleName, migrationPreferencesFileName, backupInstancesFolderName,
                backupMetadataFolderName);
        WorkspaceRegistry.registerWorkspace(workspace);

        // Write the workspace name and dedicated flag to the general settings.
        SharedPreferences workspaceSharedPreferences = workspace.getGeneralSettings();
        SharedPreferences.Editor editor = workspaceSharedPreferences.edit();
        editor.putString("workspace_name", workspaceName);
        editor.putBoolean("workspace_dedicated", isDedicated);
        // apply() updates the in-memory values at once and writes to disk in the background.
        editor.apply();

        workspace.initialize();
        Log.w(TAG, "Created new workspace under " + workspace.getRootFolder().getAbsolutePath());
        return workspace;
    }

    @Override
    public void activateWorkspace(Workspace workspace) {
        SharedPreferences appWideSettings = Collect.getAppWideSettings();
        SharedPreferences.Editor editor = appWideSettings.edit();
        // Only the root folder name is stored. getCurrentWorkspace resolves it against the
        // meta-info, so an unregistered workspace is not found by this key.
        editor.putString(ACTIVE_WORKSPACE_KEY, workspace.getRootFolderName());
        editor.apply();

        workspace.initialize();
    }

    @Override
    public void renameWorkspace(Workspace workspace, String newWorkspaceName) throws IOException {
        SharedPreferences.Editor generalSettingsEditor = workspace.getGeneralSettings().edit();
        generalSettingsEditor.putString("workspace_name", newWorkspaceName).apply();
        // The settings are written first. If saving the name to the folder throws IOException, the
        // settings already hold the new name.
        Utils.saveWorkspaceName(newWorkspaceName, workspace.getRootFolder());
    }

    @Override
    public void dedicateWorkspace(Workspace workspace, boolean isDedicated) {
        SharedPreferences.Editor generalSettingsEditor = workspace.getGeneralSettings().edit();
        generalSettingsEditor.putBoolean("workspace_dedicated", isDedicated).apply();
    }

    /**
     * Removes a workspace from the meta info as well as any associated settings bundle.
     * If the workspace being deleted is the active one, a new active workspace will be
     * chosen, if any exist.
     *
     * @param workspaceToDelete the workspace to be removed from the meta info.
     * @return a workspace to be activated in case the deleted workspace was the active one
     * and there is an available one, otherwise {@code null}.
     * @throws WorkspaceException in case something goes wrong during the removal.
     */
    @Override
    public Workspace deleteWorkspace(Workspace workspaceToDelete) throws WorkspaceException, IOException {
        // open json meta-info
        JSONArray metaInfo = loadWorkspacesAsArray();
        // With no readable meta-info, nothing is deleted and nothing is offered for activation.
        if (metaInfo == null) {
            return null;
        }
        try {
            boolean activeDeleted = false;
            // for each element in workspacesMetaInfo array
            for (int i = 0; i < metaInfo.length(); i++) {
                // retrieve rootFolderName key and check with workspace to erase rootFolderName.
                Object rawMetaInfoElement = metaInfo.get(i);
                // Null and non-object entries are skipped, the same way loadWorkspacesAsMap skips
                // them.
                if (rawMetaInfoElement == null ||
                        rawMetaInfoElement == JSONObject.NULL ||
                        rawMetaInfoElement.equals(JSONObject.NULL) ||
                        !(rawMetaInfoElement instanceof JSONObject)) {

                    continue;
                }
                JSONObject metaInfoElement = (JSONObject) rawMetaInfoElement;
                // A missing key throws JSONException, which ends the whole deletion as a
                // WorkspaceException.
                String rootFolderName = metaInfoElement.getString("rootFolderName");
                if (rootFolderName.equals(workspaceToDelete.getRootFolderName())) {
                    // if so, delete the root folder.
                    FileUtils.deleteDirectory(workspaceToDelete.getRootFolder());
                    // also, clear the bundles included in json elem.
                    workspaceToDelete.getGeneralSettings().edit().clear().apply();
                    workspaceToDelete.getAdminSettings().edit().clear().apply();
                    workspaceToDelete.getMigrationPreferences().edit().clear().apply();
                    // erase json elem from workspace array
                    metaInfo.remove(i);
                    i--;
                    // also, look up active workspace and if it doesn't exist anymore, declare active workspace as null
                    SharedPreferences appWideSettings = Collect.getAppWideSettings();
                    SharedPreferences.Editor editor = appWideSettings.edit();
                    // The shortened array is saved before the active key is checked, so the entry
                    // is gone even if no replacement is found.
                    editor.putString(WORKSPACES_META_INFO_KEY, metaInfo.toString()).apply();

                    String activeWorkspaceKey = appWideSettings.getString(ACTIVE_WORKSPACE_KEY, null);
                    if (rootFolderName.equals(activeWorkspaceKey)) {
                        // Without the key, getCurrentWorkspace falls back to the first remaining
                        // entry. The workspace returned below is not activated here.
                        editor.remove(ACTIVE_WORKSPACE_KEY).apply();
                        activeDeleted = true;
                    }
                }
            }
            // Look up a new active workspace, in case there's any in the list.
            // Null when no entry matched, or when the deleted entry was not the active one.
            return activeDeleted ? findFirstAvailableWorkspace() : null;
        } catch (JSONException e) {
            throw new WorkspaceException(e.getMessage(), e);
        }
    }

    /**
     * Builds a Workspace from explicit names without registering it.
     */
    public static Workspace getCustomWorkspace(String rootFolderName, String generalSettingsBundleName,
                                               String adminSettingsBundleName, String migrationPreferencesFileName,
                                               String backupInstancesFolderName, String backupMetadataFolderName) {
        return new Workspace(rootFolderName, generalSettingsBundleName,
                adminSettingsBundleName, migrationPreferencesFileName,
                backupInstancesFolderName, backupMetadataFolderName);
    }

    /**
     * The legacy install uses fixed names. Only the general settings bundle name depends on the
     * context.
     */
    public static Workspace getCollectLegacyWorkspace(Context context) {
        String rootFolderName = "/TorlaTro";
        String baseBundleName = Utils.retrieveCollectLegacyWorkspaceSettingsBundleName(context);
        String adminSettingsBundleName = COLLECT_WORKSPACE_ADMIN_SETTINGS_BUNDLE_NAME;
        String migrationPreferencesFileName = COLLECT_WORKSPACE_DATA_MIGRATION_PREFERENCES;
        String backupInstancesFolderName = "TorlaTro_Instances_Backup";
        String backupMetadataFolderName = "TorlaTro_Metadata_Backup";

        return new Workspace(rootFolderName, baseBundleName, adminSettingsBundleName,
                migrationPreferencesFileName, backupInstancesFolderName, backupMetadataFolderName);
    }

    @Override
    public Workspace findWorkspace(String rootFolderName) {
        // Blank names never match an entry.
        if (StringUtils.isBlank(rootFolderName)) {
            return null;
        }
        LinkedHashMap<String, Workspace> workspaceMap = loadWorkspacesAsMap();
        if (workspaceMap == null || workspaceMap.isEmpty()) {
            return null;
        }
        return workspaceMap.get(rootFolderName);
    }

    private static Workspace findFirstAvailableWorkspace() {
        LinkedHashMap<String, Workspace> workspaceMap = loadWorkspacesAsMap();
        if (workspaceMap == null || workspaceMap.isEmpty()) {
            return null;
        }

        // LinkedHashMap iterates in insertion order, so this is the first readable entry in the
        // stored array.
        String wsKey = workspaceMap.keySet().iterator().next();
        return workspaceMap.get(wsKey);
    }

    /**
     * Returns null when the meta-info is absent or unparsable, or when any object entry lacks a
     * key. In the last case a single bad entry discards the whole map.
     */
    private static LinkedHashMap<String, Workspace> loadWorkspacesAsMap() {
        JSONArray array = loadWorkspacesAsArray();
        if (array == null) {
            return null;
        }
        // Otherwise, it's a list of JSONObject
        try {
            LinkedHashMap<String, Workspace> workspaceMap = new LinkedHashMap<>();
            for (int i = 0; i < array.length(); i++) {
                Object rawMetaInfoElement = array.get(i);
                if (rawMetaInfoElement == null ||
                        rawMetaInfoElement == JSONObject.NULL ||
                        rawMetaInfoElement.equals(JSONObject.NULL) ||
                        !(rawMetaInfoElement instanceof JSONObject)) {

                    continue;
                }

                String rootFolderName = ((JSONObject) rawMetaInfoElement)
                        .getString("rootFolderName");

                // A later entry with the same root folder replaces the earlier value but keeps the
                // earlier position.
                workspaceMap.put(rootFolderName,
                        getCustomWorkspace(
                                rootFolderName,
                                ((JSONObject) rawMetaInfoElement).getString("generalSettingsName"),
                                ((JSONObject) rawMetaInfoElement).getString("adminSettingsName"),
                                ((JSONObject) rawMetaInfoElement).getString("migrationPreferencesName"),
                                ((JSONObject) rawMetaInfoElement).getString("backupInstancesFolderName"),
                                ((JSONObject) rawMetaInfoElement).getString("backupMetadataFolderName")
                        )
                );
            }
            return workspaceMap;
        } catch (JSONException e) {
            // Recorded rather than thrown. Callers treat null the same as having no workspaces.
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
        }
        return null;
    }

    /**
     * Returns null both when nothing is stored and when the stored string is not a JSON array.
     */
    private static JSONArray loadWorkspacesAsArray() {
        SharedPreferences appWideSettings = Collect.getAppWideSettings();
        String metaInfoString = appWideSettings.getString(WORKSPACES_META_INFO_KEY, null);
        if (metaInfoString == null) {
            return null;
        }
        try {
            return new JSONArray(metaInfoString);
        } catch (JSONException e) {
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
        }
        return null;
    }

    static class WorkspaceRegistry {
        /**
         * Adds an entry for the passed in workspace to the list of registered workspaces
         * and marks it as the active workspace.
         *
         * @param workspace the workspace to be registered.
         * @throws WorkspaceException in case something goes wrong during the registration.
         */
        static void registerWorkspace(Workspace workspace) throws WorkspaceException {
            // Starts from an empty array when none can be read.
            JSONArray newArrayContent = loadWorkspacesAsArray();
            if (newArrayContent == null) {
                newArrayContent = new JSONArray();
            }
            try {
                JSONObject newMetaInfoElement = new JSONObject();
                newMetaInfoElement.put("rootFolderName", workspace.getRootFolderName());
                newMetaInfoElement.put("generalSettingsName", workspace.getGeneralSettingsBundleName());
                newMetaInfoElement.put("adminSettingsName", workspace.getAdminSettingsBundleName());
                newMetaInfoElement.put("migrationPreferencesName", workspace.getMigrationPreferencesBundleName());
                newMetaInfoElement.put("backupInstancesFolderName", workspace.getBackupInstancesFolderName());
                newMetaInfoElement.put("backupMetadataFolderName", workspace.getBackupMetadataFolderName());
                // Appended with no duplicate check, so registering the same root folder twice
                // leaves two entries.
                newArrayContent.put(newMetaInfoElement);

                // write workspacesMetaInfo array content to the app-wide settings
                SharedPreferences appWideSettings = Collect.getAppWideSettings();
                SharedPreferences.Editor editor = appWideSettings.edit();
                // The list and the active key are written in one apply(), so they change together.
                editor.putString(WORKSPACES_META_INFO_KEY, newArrayContent.toString());
                editor.putString(ACTIVE_WORKSPACE_KEY, workspace.getRootFolderName());
                editor.apply();
            } catch (Exception e) {
                throw new WorkspaceException(e.getMessage(), e);
            }
        }
    }
}
