package org.raltalor.collect.android.preferences;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.torlatro.collect.AppCompatPreferenceActivity;
import com.torlatro.collect.android.R;
import com.torlatro.collect.android.task.SettingsUploadListener;
import com.torlatro.collect.android.task.SettingsUploadTask;
import com.torlatro.collect.util.IconOverride;
import com.torlatro.collect.util.UIUtils;
import com.torlatro.collect.util.Utils;

import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.application.Collect;

/**
 * Admin settings of the current workspace (R.xml.admin_preferences, stored in its admin settings
 * bundle): which main menu buttons show, what the user may change, the admin password and the
 * app passcode. MainMenuActivity.tryToOpenAdminSettings asks for the admin password first. It also
 * uploads the workspace's settings to its server, with the workspace's credentials.
 */
public class AdminPreferencesActivity extends AppCompatPreferenceActivity implements SettingsUploadListener {

    public static final String KEY_ADMIN_PW = "admin_pw";
    public static final String KEY_WORKSPACE_PASSCODE = "workspace_passcode";
    public static final String KEY_WORKSPACE_PASSCODE_COOLDOWN_START_TIMESTAMP = "workspace_passcode_cooldown_start";

    public static final String KEY_MANAGE_CASES = "manage_cases";
    public static final String KEY_FILL_BLANK_FORM = "fill_blank_form";
    public static final String KEY_EDIT_SAVED = "edit_saved";
    public static final String KEY_SEND_FINALIZED = "send_finalized";
    public static final String KEY_GET_BLANK = "get_blank";
    public static final String KEY_DELETE_SAVED = "delete_saved";
    public static final String KEY_RESTORE_DATA = "restore_data";

    public static final String KEY_CHANGE_URL = "change_url";
    public static final String KEY_CHANGE_USERNAME = "change_username";
    public static final String KEY_CHANGE_PASSWORD = "change_password";

    public static final String KEY_JUMP_TO = "jump_to";
    public static final String KEY_SKIP_NEXT = "skip_next";

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_layout);
        initToolbar(IconOverride.SCTO_LOGO);

        getPreferenceManager().setSharedPreferencesName(Collect.getCurrentWorkspace().getAdminSettingsBundleName());
        addPreferencesFromResource(R.xml.admin_preferences);
        setTitle(Collect.getCurrentWorkspaceName() + " > " + getString(R.string.admin_preferences));
        findPreference("upload_settings").setOnPreferenceClickListener(preference -> {
            uploadSettings();
            return true;
        });
    }

    private void uploadSettings() {
        SharedPreferences general = Collect.getWorkspaceGeneralSettings();
        progressDialog = ProgressDialog.show(this, getString(R.string.settings_upload_title), getString(R.string.please_wait), true, false);
        new SettingsUploadTask(Utils.createUploadSettingsUrl(general, this),
                Utils.createClientUrl(general, this) + getString(R.string.default_odk_formlist),
                general.getString("username", null), general.getString("password", null), this).execute();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showUploadResult(String message) {
        dismissProgressDialog();
        new AlertDialog.Builder(this).setTitle(R.string.settings_upload_title).setMessage(message)
                .setPositiveButton(R.string.ok, null).show();
    }

    @Override
    public void onUploadComplete() {
        showUploadResult(getString(R.string.settings_upload_success));
    }

    @Override
    public void onRequiredWorkspaceError() {
        dismissProgressDialog();
        Utils.presentDedicatedWorkspaceRequired(this);
    }

    @Override
    public void onServerGenericError(String errorMessage) {
        showUploadResult(errorMessage);
    }

    @Override
    public void onInvalidCredentialsError(String errorMessage) {
        showUploadResult(StringUtils.defaultIfBlank(errorMessage, getString(R.string.quick_setup_invalid_credentials)));
    }

    @Override
    public void onOldAppVersionUsage(String message) {
        dismissProgressDialog();
        UIUtils.showUpdateVersionDialog(message, this);
    }

    /**
     * Whether saving a form, finalized or not, first checks its answers: saving behavior "3"
     * (without quick saves; "2" is with them).
     */
    public static boolean requiresValidation(String savingBehavior) {
        return "3".equals(savingBehavior);
    }

    /**
     * Whether labels and texts are shown as HTML: label display behavior "html" (else "plain").
     */
    public static boolean displayLabelsAsHTML(String labelDisplayBehavior) {
        return "html".equals(labelDisplayBehavior);
    }
}
