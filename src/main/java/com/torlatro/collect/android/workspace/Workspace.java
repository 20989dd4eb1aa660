/*
 * Represents one workspace as a root folder name plus its own general, admin and migration
 * SharedPreferences files, all opened through the Collect application instance. Getters read the
 * preferences again on each call, so nothing is cached between calls. Restrictions set by a server
 * are stored under keys that end with the current server name, so changing the server changes
 * which set of flags is read. Questions about forms, submissions and backups go to a replaceable
 * WorkspaceDataExplorer, which calls back into the metadata folder helpers here. initialize()
 * fills default settings and migrates old admin keys in place.
 */
package com.torlatro.collect.android.workspace;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlatro.collect.android.R;
import com.torlatro.collect.android.storage.DataLocation;
import com.torlatro.collect.util.Utils;

import j$.util.Objects;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.preferences.AdminPreferencesActivity;

public class Workspace {
    /**
     * Prefix shared by the server-setting keys below. Each one is used only through
     * createServerSettingKey, which adds the server name to the end.
     */
    public static final String KEY_WORKSPACE_SERVER_SETTING_PREFIX = "workspace_server_setting_";
    static final String KEY_WORKSPACE_SERVER_SETTING_DEDICATED = "workspace_server_setting_dedicated";
    public static final String KEY_WORKSPACE_SERVER_SETTING_SHOW_OFFLINE_PUBLISHING_DISABLED_NOTE = "workspace_server_setting_show_offline_publishing_disabled_note";
    static final String KEY_WORKSPACE_SERVER_SETTING_DO_NOT_ALLOW_TRANSFER_OF_CONTROL = "workspace_server_setting_do_not_allow_transfer_of_control";
    static final String KEY_WORKSPACE_SERVER_SETTING_DO_NOT_ALLOW_ANY_OUTSIDE_ACCESS = "workspace_server_setting_do_not_allow_any_outside_access";
    public static final String KEY_WORKSPACE_SERVER_SETTING_ENTERPRISE_ACCOUNT_ENABLED = "workspace_server_setting_enterprise_account_enabled";
    public static final String FILE_FOR_WORKSPACE_NAME = "workspace_name.txt";

    /**
     * Sole basis of equals and hashCode, and the folder name placed under the chosen data location
     * by getRootFolder.
     */
    private final String rootFolderName;
    /**
     * Names of the SharedPreferences files owned by this workspace. They are opened with
     * MODE_PRIVATE on each access.
     */
    private final String generalSettingsName;
    private final String adminSettingsName;
    private final String migrationPreferencesName;
    /**
     * Folder names resolved under the root folder. The backup metadata folder holds
     * instancesBackup.db.
     */
    private final String backupInstancesFolderName;
    private final String backupMetadataFolderName;

    private WorkspaceDataExplorer workspaceDataExplorer;

    protected Workspace(String rootFolderName, String generalSettingsName, String adminSettingsName, String migrationPreferencesName, String backupInstancesFolderName, String backupMetadataFolderName) {
        this.rootFolderName = rootFolderName;
        this.generalSettingsName = generalSettingsName;
        this.adminSettingsName = adminSettingsName;
        this.migrationPreferencesName = migrationPreferencesName;
        this.backupInstancesFolderName = backupInstancesFolderName;
        this.backupMetadataFolderName = backupMetadataFolderName;

        // The default explorer is installed here, so the data queries below always have a delegate
        // unless setWorkspaceDataExplorer later replaces it.
        this.setWorkspaceDataExplorer(new WorkspaceDataExplorerImpl());
    }

    public boolean isDedicated() {
        // When "workspace_dedicated" was never written, the WorkspaceManager default applies,
        // which is false.
        return getGeneralSettings().getBoolean("workspace_dedicated", WorkspaceManager.DEFAULT_DEDICATED_FLAG);
    }

    public boolean isDedicationEnforcedByServer() {
        return getGeneralSettings().getBoolean(createServerSettingKey(KEY_WORKSPACE_SERVER_SETTING_DEDICATED), false);
    }

    public boolean doesNotAllowAnyOutsideAccess() {
        // Gated on server enforcement, so a stored true flag reads as false whenever the dedicated
        // flag for the current server is false or absent.
        return isDedicationEnforcedByServer() && getGeneralSettings().getBoolean(createServerSettingKey(KEY_WORKSPACE_SERVER_SETTING_DO_NOT_ALLOW_ANY_OUTSIDE_ACCESS), false);
    }

    public boolean doesNotAllowTransferOfControl() {
        return isDedicationEnforcedByServer() && getGeneralSettings().getBoolean(createServerSettingKey(KEY_WORKSPACE_SERVER_SETTING_DO_NOT_ALLOW_TRANSFER_OF_CONTROL), false);
    }

    public boolean allowServerNameChange() {
        // With no usable server name there is nothing to protect, so a change is always allowed.
        // Otherwise only a non-dedicated workspace may change it.
        if (!hasValidServerName()) {
            return true;
        }
        return !isDedicated();
    }

    public String createServerSettingKey(String definitiveKey) {
        // Scopes a key to the current server. For example, the dedicated key with server "demo"
        // becomes "workspace_server_setting_dedicated_demo". When retrieveServerName returns "",
        // the key simply ends in "_".
        return definitiveKey + "_" + retrieveServerName();
    }

    public String getName() {
        return getGeneralSettings().getString("workspace_name", WorkspaceManager.DEFAULT_WORKSPACE_NAME);
    }

    public SharedPreferences getGeneralSettings() {
        return Collect.getInstance().getSharedPreferences(getGeneralSettingsBundleName(), Context.MODE_PRIVATE);
    }

    public SharedPreferences getAdminSettings() {
        return Collect.getInstance().getSharedPreferences(getAdminSettingsBundleName(), Context.MODE_PRIVATE);
    }

    public SharedPreferences getMigrationPreferences() {
        return Collect.getInstance().getSharedPreferences(getMigrationPreferencesBundleName(), Context.MODE_PRIVATE);
    }

    public void updateWorkspaceRestrictions(WorkspaceRestrictions workspaceRestrictions) {
        SharedPreferences.Editor generalPreferencesEditor = getGeneralSettings().edit();

        // A null restriction means the server said nothing, and the stored flag is left as it was
        // rather than cleared.
        if (workspaceRestrictions.isDedicatedWorkspaceRequired() != null) {
            generalPreferencesEditor.putBoolean(createServerSettingKey(KEY_WORKSPACE_SERVER_SETTING_DEDICATED), workspaceRestrictions.isDedicatedWorkspaceRequired());
        }

        if (workspaceRestrictions.isDisallowOutsideAccess() != null) {
            generalPreferencesEditor.putBoolean(createServerSettingKey(KEY_WORKSPACE_SERVER_SETTING_DO_NOT_ALLOW_ANY_OUTSIDE_ACCESS), workspaceRestrictions.isDisallowOutsideAccess());
        }

        if (workspaceRestrictions.isDisallowTransferOfControl() != null) {
            generalPreferencesEditor.putBoolean(createServerSettingKey(KEY_WORKSPACE_SERVER_SETTING_DO_NOT_ALLOW_TRANSFER_OF_CONTROL), workspaceRestrictions.isDisallowTransferOfControl());
        }

        // General and admin edits go through two separate editors, so the two groups are applied
        // separately.
        generalPreferencesEditor.apply();

        SharedPreferences.Editor adminPreferencesEditor = getAdminSettings().edit();
        if (workspaceRestrictions.isEnterpriseAccountEnabled() != null) {
            // This case turns on the "Offline Publishing Disabled" note when transitioning from ENABLED to DISABLED
            // (but not when transitioning from null to DISABLED)
            if (getAdminSettings().getBoolean(createServerSettingKey(KEY_WORKSPACE_SERVER_SETTING_ENTERPRISE_ACCOUNT_ENABLED), false) &&
                    !workspaceRestrictions.isEnterpriseAccountEnabled()) {
                adminPreferencesEditor.putBoolean(createServerSettingKey(KEY_WORKSPACE_SERVER_SETTING_SHOW_OFFLINE_PUBLISHING_DISABLED_NOTE), true);
            }
            adminPreferencesEditor.putBoolean(createServerSettingKey(KEY_WORKSPACE_SERVER_SETTING_ENTERPRISE_ACCOUNT_ENABLED), workspaceRestrictions.isEnterpriseAccountEnabled());
        }
        adminPreferencesEditor.apply();
    }

    public void initialize() {
        // With readAgain false, values already in the general settings file are not overwritten by
        // the XML defaults.
        PreferenceManager.setDefaultValues(Collect.getInstance(), generalSettingsName, Context.MODE_PRIVATE, R.xml.preferences, false);

        // Replace the old quick saves option with the saving behavior setting
        SharedPreferences adminSP = getAdminSettings();

        if (adminSP.contains("quick_saves")) {
            SharedPreferences.Editor adminEditor = adminSP.edit();

            // A missing value cannot reach here because contains() was checked, so the true
            // fallback is only nominal. Removing "quick_saves" afterwards makes this migration run
            // at most once.
            if (adminSP.getBoolean("quick_saves", true)) {
                adminEditor.putString("saving_behavior", "2");
            } else {
                adminEditor.putString("saving_behavior", "3");
            }

            adminEditor.remove("quick_saves");
            adminEditor.apply();
        }

        // Make sure that the replacement setting for "Jump To" (New: "Skip Next Mandatory Question") is set.
        boolean hasOldFlagSet = adminSP.contains(AdminPreferencesActivity.KEY_JUMP_TO);
        boolean hasNewFlagSet = adminSP.contains(AdminPreferencesActivity.KEY_SKIP_NEXT);

        // The old value is copied only when the new key is absent, so a value the user already
        // chose for the new key wins. The old key is kept.
        if (hasOldFlagSet && !hasNewFlagSet) {
            SharedPreferences.Editor adminEditor = adminSP.edit();

            boolean oldValue = adminSP.getBoolean(AdminPreferencesActivity.KEY_JUMP_TO, true);
            adminEditor.putBoolean(AdminPreferencesActivity.KEY_SKIP_NEXT, oldValue);

            adminEditor.apply();
        }

        enforceDefaultSettingsForCallRecording();
    }

    // If not set yet, audio recording uses a voice call by default only on Android SDK < 26
    private void enforceDefaultSettingsForCallRecording() {
        SharedPreferences adminSP = getAdminSettings();

        if (!adminSP.contains("use_voice_call_for_audio_recording")) {
            SharedPreferences.Editor adminEditor = adminSP.edit();

            // Build.VERSION_CODES.O is API 26, matching the cut-off in the comment above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                adminEditor.putBoolean("use_voice_call_for_audio_recording", false);
            } else {
                adminEditor.putBoolean("use_voice_call_for_audio_recording", true);
            }

            adminEditor.apply();
        }
    }

    public String retrieveServerName() {
        String serverName = Utils.discoverClientName(getGeneralSettings(), Collect.getInstance());
        // The resource's default client name is treated as no server, so hasValidServerName is
        // false and server-scoped keys end in "_".
        return Collect.getInstance().getString(R.string.default_client_name).equals(serverName) ? "" : serverName;
    }

    public String retrieveUsername() {
        return getGeneralSettings().getString("username", "");
    }

    public String retrievePassword() {
        // Unlike the username, which falls back to "", a missing password falls back to a string
        // resource.
        return getGeneralSettings().getString("password", Collect.getInstance().getString(R.string.default_password));
    }

    public boolean hasValidServerName() {
        String serverName = retrieveServerName();
        return org.apache.commons.lang3.StringUtils.isNotBlank(serverName);
    }

    public boolean needsSoftWarningBeforeDedicatingWorkspace(ContentResolver contentResolver) {
        // The soft and hard warnings differ only in server enforcement. Both require that the
        // workspace is not yet dedicated and that hasAnyForms is true, and that check can open
        // databases.
        return !isDedicated() && hasAnyForms(contentResolver) && !isDedicationEnforcedByServer();
    }

    public boolean needsHardWarningBeforeDedicatingWorkspace(ContentResolver contentResolver) {
        return !isDedicated() && hasAnyForms(contentResolver) && isDedicationEnforcedByServer();
    }

    public boolean needsSoftWarningBeforeUnDedicatingWorkspace() {
        return isDedicated() && !isDedicationEnforcedByServer();
    }

    public boolean shouldDedicationPersist() {
        // doesNotAllowTransferOfControl already implies server enforcement, so this and
        // shouldDedicationBePreserved can never both be true.
        return isDedicated() && doesNotAllowTransferOfControl();
    }

    public boolean shouldDedicationBePreserved() {
        return isDedicated() && isDedicationEnforcedByServer() && !doesNotAllowTransferOfControl();
    }

    public View createWorkspaceView(Context context, boolean isWorkspaceSelected, View.OnClickListener noLoginDetailsTextViewClickListener) {
        // Inflated with no parent, so the caller attaches the view and applies any layout
        // parameters.
        View workspaceView = View.inflate(context, R.layout.workspaces_menu_item_view, null);
        TextView workspaceIconView = workspaceView.findViewById(R.id.workspace_icon);
        TextView nameTextView = workspaceView.findViewById(R.id.primaryText);
        TextView url = workspaceView.findViewById(R.id.secondaryText1);
        TextView username = workspaceView.findViewById(R.id.secondaryText2);

        // Setup workspace text
        nameTextView.setText(this.getName());

        final String ODK_SERVER_URL = this.retrieveServerName();
        final String ODK_SERVER_USERNAME = this.retrieveUsername();
        // With no server, the secondary lines show a prompt, and the username line becomes a blue
        // clickable link to the given listener.
        if (StringUtils.isBlank(ODK_SERVER_URL)) {
            url.setText(R.string.workspaces_no_login_info);
            username.setTextColor(context.getResources().getColor(R.color.scto_blue));
            username.setText(R.string.workspaces_click_to_log_in);
            username.setOnClickListener(noLoginDetailsTextViewClickListener);
        } else {
            url.setText(ODK_SERVER_URL);
            username.setText(ODK_SERVER_USERNAME);
        }

        // Setup workspace icon
        final String workspaceName = getName();
        // A blank name becomes " " so that substring(0, 1) cannot fail. For example, the name
        // "field" gives the icon text "F".
        String workspaceIconText = org.apache.commons.lang3.StringUtils.isBlank(workspaceName) ? " " : workspaceName;
        workspaceIconView.setText(workspaceIconText.substring(0, 1).toUpperCase());
        workspaceIconView.setBackground(ContextCompat.getDrawable(context, isWorkspaceSelected ? R.drawable.workspace_icon_active : R.drawable.workspace_icon_inactive));

        return workspaceView;
    }

    public File getRootFolder() {
        // A missing or unrecognised location falls back, as in StorageManager, to LEGACY when the
        // folder stands there, else to INTERNAL. The root is the location's root folder plus
        // rootFolderName.
        String selectedDataLocationValue = getAdminSettings().getString("data_storage_location", "");
        DataLocation selectedDataLocation = DataLocation.getBySettingValue(selectedDataLocationValue);
        if (selectedDataLocation == null) {
            selectedDataLocation = new File(DataLocation.LEGACY.getLocationRootFolder(Collect.getInstance()), getRootFolderName()).exists()
                    ? DataLocation.LEGACY : DataLocation.INTERNAL;
        }
        final File parentPath = selectedDataLocation.getLocationRootFolder(Collect.getInstance());
        return new File(parentPath, getRootFolderName());
    }

    // Creates the metadata folder if needed and returns its path; a failure is only logged.
    String assertMetadataFolderPath() {
        File metadataFolder = new File(getRootFolder(), "metadata");
        // The exists() check comes first, because mkdirs() also returns false for a folder that is
        // already there, which would otherwise be logged as a failure.
        if (!metadataFolder.exists() && !metadataFolder.mkdirs()) {
            Log.e("Workspace", "Could not create " + metadataFolder.getAbsolutePath() + ". File.mkdirs() failed.");
        }

        return metadataFolder.getAbsolutePath();
    }

    // Creates the backup metadata folder if needed and returns its path; a failure is only logged.
    String assertBackupMetadataFolderPath() {
        File metadataFolder = new File(getRootFolder(), getBackupMetadataFolderName());
        if (!metadataFolder.exists() && !metadataFolder.mkdirs()) {
            Log.e("Workspace", "Could not create " + metadataFolder.getAbsolutePath() + ". File.mkdirs() failed.");
        }

        return metadataFolder.getAbsolutePath();
    }

    public boolean containsAnyCollectedData() {
        // Each of these delegates passes this workspace to the explorer, which locates the
        // databases through the metadata folder helpers.
        return this.getWorkspaceDataExplorer().containsAnyCollectedData(this);
    }

    public boolean hasAnyForms(ContentResolver contentResolver) {
        return this.getWorkspaceDataExplorer().hasAnyForms(this, contentResolver);
    }

    public int getUnsentFinalizedSubmissionsCount() {
        return this.getWorkspaceDataExplorer().getUnsentFinalizedSubmissionsCount(this);
    }

    public int getNotFinalizedSubmissionsCount() {
        return this.getWorkspaceDataExplorer().getNotFinalizedSubmissionsCount(this);
    }

    public int getBackupSubmissionsCount() {
        return this.getWorkspaceDataExplorer().getBackupSubmissionsCount(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact runtime class must match, so a subclass instance never equals a base instance
        // with the same folder name.
        if (o == null || getClass() != o.getClass()) return false;
        Workspace workspace = (Workspace) o;
        // Two workspaces with the same root folder name are equal even if their settings file
        // names differ, which is consistent with hashCode.
        return rootFolderName.equals(workspace.rootFolderName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.rootFolderName);
    }

    @Override
    public String toString() {
        return getName();
    }

    public String getAdminSettingsBundleName() {
        return adminSettingsName;
    }

    public String getBackupInstancesFolderName() { return backupInstancesFolderName; }

    public String getBackupMetadataFolderName() { return backupMetadataFolderName; }

    public String getGeneralSettingsBundleName() {
        return generalSettingsName;
    }

    public String getMigrationPreferencesBundleName() {
        return migrationPreferencesName;
    }

    public String getRootFolderName() {
        return rootFolderName;
    }

    public WorkspaceDataExplorer getWorkspaceDataExplorer() {
        return workspaceDataExplorer;
    }

    public void setWorkspaceDataExplorer(WorkspaceDataExplorer value) {
        this.workspaceDataExplorer = value;
    }

}
