package org.raltalor.collect.android.preferences;

import android.os.Bundle;
import android.widget.Toast;

import com.torlatro.collect.AppCompatPreferenceActivity;
import com.torlatro.collect.android.R;
import com.torlatro.collect.report.CrashReporter;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.IconOverride;
import com.torlatro.collect.util.ToastUtil;

import org.raltalor.collect.android.application.Collect;

/**
 * Admin settings of the current workspace (R.xml.admin_preferences, stored in its admin settings
 * bundle): which main menu buttons show, what the user may change, the admin password and the
 * app passcode; "Send crash report" sends errors.txt (CrashReporter). MainMenuActivity's
 * tryToOpenAdminSettings asks for the admin password first.
 */
public class AdminPreferencesActivity extends AppCompatPreferenceActivity {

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

    public static final String KEY_SEND_CRASH_REPORT = "send_crash_report";

    public static final String KEY_JUMP_TO = "jump_to";
    public static final String KEY_SKIP_NEXT = "skip_next";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_layout);
        initToolbar(IconOverride.SCTO_LOGO);

        getPreferenceManager().setSharedPreferencesName(Collect.getCurrentWorkspace().getAdminSettingsBundleName());
        addPreferencesFromResource(R.xml.admin_preferences);
        setTitle(Collect.getCurrentWorkspaceName() + " > " + getString(R.string.admin_preferences));
        findPreference(KEY_SEND_CRASH_REPORT).setOnPreferenceClickListener(preference -> {
            new CrashReporter(result -> ToastUtil.showToast(this,
                    result == null ? getString(R.string.crash_report_sent) : result, Toast.LENGTH_LONG), true)
                    .execute(SCTOUncaughtExceptionHandler.getErrorsFile(this));
            return true;
        });
    }
}
