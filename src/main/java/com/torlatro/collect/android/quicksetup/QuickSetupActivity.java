/*
 * Collects a server name, username and password, stores them in the workspace general settings,
 * and then runs a chain of background steps. The chain is: download the device configuration,
 * install its decrypted settings, update cases if the configuration asks for them, fetch the form
 * list and download the forms. Each step's completion callback starts the next step, and a null
 * task field lets some callbacks ignore results that arrive after Cancel. One progress dialog
 * covers the whole chain and is closed by the first message or update dialog. The entered
 * credentials are committed up front and also kept in fields, so applyAnyPendingCredentials can
 * write them once more into an editor handed in by its caller.
 */
package com.torlatro.collect.android.quicksetup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.torlatro.collect.AppCompatDefaultActivity;
import com.torlatro.collect.android.R;
import com.torlatro.collect.android.settings.SettingsFileInstallerImpl;
import com.torlatro.collect.android.settings.SettingsListener;
import com.torlatro.collect.android.task.UpdateCasesTask;
import com.torlatro.collect.android.workspace.AddWorkspaceActivity;
import com.torlatro.collect.common.cases.CasesUpdateResult;
import com.torlatro.collect.common.cases.UpdateCasesListener;
import com.torlatro.collect.common.listeners.FormDownloaderListener;
import com.torlatro.collect.common.listeners.FormListDownloaderListener;
import com.torlatro.collect.common.logic.FormDetails;
import com.torlatro.collect.common.logic.FormsAndGroupsDetails;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.UIUtils;
import com.torlatro.collect.util.Utils;
import com.torlatro.commons.utils.CollectSettingsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.activities.MainMenuActivity;
import org.raltalor.collect.android.activities.SplashScreenActivity;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.preferences.AdminPreferencesActivity;
import org.raltalor.collect.android.preferences.PreferencesActivity;
import org.raltalor.collect.android.tasks.DownloadFormListTask;
import org.raltalor.collect.android.tasks.DownloadFormsTask;

/**
 * An activity in which the user enters server credentials and runs the quick setup, which downloads
 * the device configuration, cases and forms.
 */
public class QuickSetupActivity extends AppCompatDefaultActivity
        implements DownloadDeviceConfigurationListener, SettingsListener,
        FormListDownloaderListener, FormDownloaderListener, UpdateCasesListener {

    /**
     * Log tag, used only when installing the decrypted settings fails.
     */
    private static final String TAG = QuickSetupActivity.class.getSimpleName();

    /**
     * Read from the launching intent; finishQuickSetupScreen tests them in this order and starts
     * at most one screen, so if several are set the main menu wins.
     */
    private boolean launchMainScreenAtTheEnd;
    private boolean launchSplashScreenAtTheEnd;
    private boolean launchGeneralSettingsAtTheEnd;

    /**
     * A single dialog spans every download step; it is set to null whenever it is dismissed, so
     * every use checks for null and isShowing first.
     */
    private ProgressDialog mProgressDialog;

    private EditText serverNameTxt;
    private EditText userNameTxt;
    private EditText passwordTxt;

    /**
     * Non-null only while its step runs; the Cancel button and the completion callbacks set it
     * back to null.
     */
    private DownloadDeviceConfigurationTask downloadDeviceConfigurationTask;
    /**
     * Set only when the server returns a bundle; while null, cases are skipped, no forms are
     * fetched and no extra instructions are shown.
     */
    private DeviceConfigurationBundle effectiveDeviceConfigurationBundle;
    /**
     * Passed with the server name to decrypt the settings carried in the bundle.
     */
    private String effectiveRoleId;
    private DownloadFormsTask downloadFormsTask;
    private UpdateCasesTask updateCasesTask;
    private DownloadFormListTask downloadFormListTask;

    /**
     * True from the moment runQuickSetup stores credentials until applyAnyPendingCredentials has
     * written them once.
     */
    private boolean applyEffectiveCredentials = false;
    private String effectiveServerName;
    private String effectiveUsername;
    private String effectivePassword;

    /**
     * Created anew on each run; each successful step appends a sentence, and
     * showFurtherInstructions shows the result.
     */
    private StringBuilder confirmationText;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_setup_layout);
        setTitle(Collect.getCurrentWorkspaceName() + " > " + getString(R.string.quick_setup_menubar_title));

        initToolbar();

        serverNameTxt = (EditText) findViewById(R.id.quick_setup_servername);
        userNameTxt = (EditText) findViewById(R.id.quick_setup_username);
        passwordTxt = (EditText) findViewById(R.id.quick_setup_password);

        // Before we continue, check admin settings and disable fields if changes not allowed
        SharedPreferences workspaceSettings = Collect.getWorkspaceAdminSettings();
        // A missing admin key counts as true, so a field stays editable unless it is explicitly
        // locked.
        boolean changeUrlAllowed = workspaceSettings.getBoolean(AdminPreferencesActivity.KEY_CHANGE_URL, true);
        boolean changeUsernameAllowed = workspaceSettings.getBoolean(AdminPreferencesActivity.KEY_CHANGE_USERNAME, true);
        boolean changePasswordAllowed = workspaceSettings.getBoolean(AdminPreferencesActivity.KEY_CHANGE_PASSWORD, true);

        String serverName = "";
        String username = "";
        String password = "";

        Intent intent = getIntent();
        if (intent != null) {
            // With saved credentials, all three fields come from the stored settings; otherwise
            // only server and username come from extras, and the password starts empty.
            if (intent.getBooleanExtra("use_saved_credentials", false)) {
                SharedPreferences sharedPreferences = Collect.getWorkspaceGeneralSettings();
                serverName = sharedPreferences.getString("client_name", null);
                username = sharedPreferences.getString("username", null);
                password = sharedPreferences.getString("password", null);
            }
            else {
                serverName = intent.getStringExtra("serverName");
                username = intent.getStringExtra("username");
            }

            launchMainScreenAtTheEnd = intent.getBooleanExtra("launch_main_screen_at_the_end", false);
            launchSplashScreenAtTheEnd = intent.getBooleanExtra("launch_splash_screen_at_the_end", false);
            launchGeneralSettingsAtTheEnd = intent.getBooleanExtra("launch_general_settings_at_the_end", false);

            // A workspace name replaces the whole title and adds a button that stores the
            // credentials without running setup, then leaves the screen.
            String workspaceName = intent.getStringExtra("workspace_name");
            if (workspaceName != null) {
                setTitle(workspaceName);
                Button saveOnlyBtn = (Button)findViewById(R.id.btn_save_workspace_only);
                saveOnlyBtn.setVisibility(View.VISIBLE);
                saveOnlyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveServerConnectionSettings();
                        finishQuickSetupScreen();
                    }
                });
            }
        }

        serverNameTxt.setText(serverName);
        userNameTxt.setText(username);
        passwordTxt.setText(password);

        // A locked field shows placeholder text rather than the stored value; both save paths
        // later discard this text and reread the stored setting.
        if (!changeUrlAllowed) {
            serverNameTxt.setEnabled(false);
            serverNameTxt.setText(getString(R.string.quick_setup_hidden_setting));
        }
        if (!changeUsernameAllowed) {
            userNameTxt.setEnabled(false);
            userNameTxt.setText(getString(R.string.quick_setup_hidden_setting));
        }
        if (!changePasswordAllowed) {
            passwordTxt.setEnabled(false);
            passwordTxt.setText(getString(R.string.quick_setup_hidden_setting));
            passwordTxt.setInputType(InputType.TYPE_CLASS_TEXT);  // to prevent showing the masked value
        }

        // Decide what field to focus on
        if (changeUrlAllowed && StringUtils.isEmpty(serverName)) {
            // Only the first editable, empty field gets focus, checked in the order server,
            // username, password; null counts as empty, and a password made only of spaces also
            // counts because isBlank is used.
            focusOnField(serverNameTxt);
        }
        else if (changeUsernameAllowed && StringUtils.isEmpty(username)) {
            focusOnField(userNameTxt);
        }
        else if (changePasswordAllowed && StringUtils.isBlank(password)) {
            focusOnField(passwordTxt);
        }

        // Show warning if not connected over Wi-Fi
        View networkWarningView = findViewById(R.id.quick_setup_network_warning);
        // The warning shows unless there is an active network that is connected and is Wi-Fi, so
        // both mobile data and no network show it.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_WIFI) {
            networkWarningView.setVisibility(View.VISIBLE);
        }
        else {
            networkWarningView.setVisibility(View.GONE);
        }

        Button runQuickSetupBtn = (Button) findViewById(R.id.btn_run_quick_setup);
        runQuickSetupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runQuickSetup();
            }
        });

        // Cancel just goes back, and tasks from an earlier run are not touched here.
        Button cancelBtn = (Button) findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Server name and username are trimmed and lowercased but the password is kept as typed, e.g.
     * " Demo.Org " is stored as "demo.org"; missing stored values for locked fields become "".
     */
    private void saveServerConnectionSettings() {
        String serverName = serverNameTxt.getText().toString().trim().toLowerCase();
        String username = userNameTxt.getText().toString().trim().toLowerCase();
        String password = passwordTxt.getText().toString();

        SharedPreferences sharedPreferences = Collect.getWorkspaceGeneralSettings();
        SharedPreferences adminPreferences = Collect.getWorkspaceAdminSettings();
        if (!adminPreferences.getBoolean(AdminPreferencesActivity.KEY_CHANGE_URL, true)) {
            serverName = sharedPreferences.getString("client_name", "");
        }
        if (!adminPreferences.getBoolean(AdminPreferencesActivity.KEY_CHANGE_USERNAME, true)) {
            username = sharedPreferences.getString("username", "");
        }
        if (!adminPreferences.getBoolean(AdminPreferencesActivity.KEY_CHANGE_PASSWORD, true)) {
            password = sharedPreferences.getString("password", "");
        }

        // Must run before the editor writes the new username, because it compares against the
        // stored one.
        clearCurrentEnumerator(sharedPreferences, username);

        SharedPreferences.Editor editor = Collect.getWorkspaceGeneralSettings().edit();
        installUserCredentials(editor, serverName, username, password);
        // Saving here does not run setup, and disabled fields keep their stored values.
        editor.apply();
    }

    /**
     * Compares the already lowercased new name with the stored one, so a stored "User1" and a new
     * "user1" still count as a change and reset the enumerator.
     */
    private void clearCurrentEnumerator(SharedPreferences sharedPreferences, String newUsername) {
        // Only clear the current enumerator if the name has changed.  There is no need to clear the
        // current-enumerator value if the user is still logged in under the same name.
        String currUsername = sharedPreferences.getString("username", "");
        if (newUsername.equals(currUsername) == false) {
            Collect.getInstance().getEnumeratorsManager().setCurrentEnumerator(null);
        }
    }

    private void runQuickSetup() {
        // These are checked before locked-field values are swapped in, so placeholder text in a
        // disabled field passes the empty checks; the password is not trimmed, so spaces alone
        // pass.
        String serverName = serverNameTxt.getText().toString().trim().toLowerCase();
        String username = userNameTxt.getText().toString().trim().toLowerCase();
        String password = passwordTxt.getText().toString();

        // Do some basic validation
        if (StringUtils.isEmpty(serverName)) {
            showMessage(getString(R.string.error_occured), getString(R.string.quick_setup_missing_credentials));
            focusOnField(serverNameTxt);
            return;
        }
        if (StringUtils.isEmpty(username)) {
            showMessage(getString(R.string.error_occured), getString(R.string.quick_setup_missing_credentials));
            focusOnField(userNameTxt);
            return;
        }
        if (StringUtils.isEmpty(password)) {
            showMessage(getString(R.string.error_occured), getString(R.string.quick_setup_missing_credentials));
            focusOnField(passwordTxt);
            return;
        }

        // Check admin settings to see if changes not allowed
        SharedPreferences workspaceGeneralSettings = Collect.getWorkspaceGeneralSettings();
        SharedPreferences adminPreferences = Collect.getWorkspaceAdminSettings();
        boolean changeUrlAllowed = adminPreferences.getBoolean(AdminPreferencesActivity.KEY_CHANGE_URL, true);
        boolean changeUsernameAllowed = adminPreferences.getBoolean(AdminPreferencesActivity.KEY_CHANGE_USERNAME, true);
        boolean changePasswordAllowed = adminPreferences.getBoolean(AdminPreferencesActivity.KEY_CHANGE_PASSWORD, true);

        if (changeUrlAllowed == false) {
            serverName = workspaceGeneralSettings.getString("client_name", "");
        }
        if (changeUsernameAllowed == false) {
            username = workspaceGeneralSettings.getString("username", "");
        }
        if (changePasswordAllowed == false) {
            password = workspaceGeneralSettings.getString("password", "");
        }

        // Check current client name
        String currServerName = Utils.discoverClientName(workspaceGeneralSettings,this);
        // Stops the run when the workspace forbids a server change, the current name is not the
        // default client name, and the entered name differs; nothing is saved, and the user is
        // offered a new workspace instead.
        if (!Collect.getCurrentWorkspace().allowServerNameChange() && !getString(R.string.default_client_name).equals(currServerName) && !currServerName.equals(serverName)) {
            Utils.presentServerNameChangeNotAllowed(this, () -> {
                Intent intent = AddWorkspaceActivity.createAddWorkspaceScreenWithPrepopulatedInfo(this);
                intent.putExtra("launch_splash_screen_at_the_end", false);
                startActivity(intent);
            }, null);
            return;
        }

        SharedPreferences sharedPreferences = workspaceGeneralSettings;
        // The enumerator is reset before the credentials are overwritten, since the comparison
        // reads the stored username.
        clearCurrentEnumerator(sharedPreferences, username);

        // Update the general settings with the new user credentials
        SharedPreferences.Editor editor = sharedPreferences.edit();
        installUserCredentials(editor, serverName, username, password);
        // commit writes synchronously, so the credentials are stored before the URLs are built and
        // the first download starts.
        editor.commit();

        // Remember the new settings in case this operation succeeds
        applyEffectiveCredentials = true;
        // Kept for decrypting settings with the server name and for applyAnyPendingCredentials.
        effectiveServerName = serverName;
        effectiveUsername = username;
        effectivePassword = password;

        String erConfigUrl = Utils.createDownloadSettingsUrl(sharedPreferences, this);
        // The form list address is the client URL followed by the default form list path resource.
        String formlistUrl = Utils.createClientUrl(sharedPreferences, Collect.getInstance()) + getString(R.string.default_odk_formlist);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
        mProgressDialog.setTitle(getString(R.string.downloading_data));
        mProgressDialog.setMessage(getString(R.string.quick_setup_checking_settings));
        mProgressDialog.setIndeterminate(true);
        // Back cannot close the dialog; only its Cancel button stops the chain.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Every running task is cancelled and its field cleared, so callbacks that check
                // their field ignore late results; credentials already committed stay stored.
                if (downloadDeviceConfigurationTask != null) {
                    downloadDeviceConfigurationTask.cancel(true);
                    downloadDeviceConfigurationTask = null;
                }
                if (downloadFormsTask != null) {
                    downloadFormsTask.cancel(true);
                    downloadFormsTask = null;
                }
                if (updateCasesTask != null) {
                    updateCasesTask.cancel(true);
                    updateCasesTask = null;
                }
                if (downloadFormListTask != null) {
                    downloadFormListTask.cancel(true);
                    downloadFormListTask = null;
                }
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        });
        mProgressDialog.show();

        confirmationText = new StringBuilder();

        // The task gets both URLs and the credentials and reports back through this activity's
        // listener callbacks.
        downloadDeviceConfigurationTask = new DownloadDeviceConfigurationTask(erConfigUrl, formlistUrl, username, password, this);
        downloadDeviceConfigurationTask.execute();
    }

    @Override
    public void onDownloadComplete(final DownloadDeviceConfigurationResult result) {
        // Posted to the UI thread because it touches dialogs; a null task field means Cancel was
        // pressed, so the result is dropped.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (downloadDeviceConfigurationTask != null) {
                    downloadDeviceConfigurationTask = null;
                    final DeviceConfigurationBundle deviceConfigurationBundle = result.getDeviceConfigurationBundle();
                    // No bundle is still a success, and dismissing the message closes the screen.
                    if (deviceConfigurationBundle == null) {
                        showMessage(getString(R.string.success), getString(R.string.quick_setup_success_no_config), true);
                    }
                    else {
                        effectiveDeviceConfigurationBundle = deviceConfigurationBundle;
                        effectiveRoleId = result.getRoleId();
                        installDeviceConfiguration();
                    }
                }
            }
        });
    }

    @Override
    public void onServerGenericError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (downloadDeviceConfigurationTask != null) {
                    downloadDeviceConfigurationTask = null;
                    // Errors do not close the screen, so the user can correct the fields and run
                    // again.
                    showMessage(getString(R.string.error_occured), message);
                }
            }
        });
    }

    @Override
    public void onServerInvalidCredentialsError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (downloadDeviceConfigurationTask != null) {
                    downloadDeviceConfigurationTask = null;
                    // A blank server message is replaced by the generic invalid-credentials text.
                    showMessage(getString(R.string.error_occured), StringUtils.defaultIfBlank(message, getString(R.string.quick_setup_invalid_credentials)));
                }
            }
        });
    }

    /**
     * Focus alone does not open the keyboard, so a soft input request follows.
     */
    private void focusOnField(View field) {
        field.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
    }

    private void showMessage(String title, String message) {
        showMessage(title, message, false);
    }

    private void showMessage(String title, String message, boolean finishOnDismiss) {
        // Any message ends the spinner first, whether it reports success or an error.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(title)
            .setPositiveButton(R.string.ok, null)
            .setMessage(message);

        // Only success messages close the screen when dismissed; error messages leave it open.
        if (finishOnDismiss) {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    finishQuickSetupScreen();
                }
            });
        }

        // Nothing is shown once the activity is finishing or destroyed, and then the finish
        // listener never runs either.
        if (!isFinishing() && !isDestroyed()) {
            builder.create().show();
        }
    }

    private void finishQuickSetupScreen() {
        // See if we should launch another activity
        if (launchMainScreenAtTheEnd) {
            startActivity(new Intent(this, MainMenuActivity.class));
        }
        else if (launchSplashScreenAtTheEnd) {
            startActivity(new Intent(this, SplashScreenActivity.class));
        }
        else if (launchGeneralSettingsAtTheEnd) {
            startActivity(new Intent(this, PreferencesActivity.class));
        }

        // The screen always finishes, even when no follow-up screen is started.
        finish();
    }

    private void installDeviceConfiguration() {
        try {
            // A null or empty decryption result skips settings installation and goes straight to
            // cases; otherwise the bytes overwrite a fixed cache file and the installer answers
            // through onSettingsInstalled or onSettingsFailed.
            byte[] settingsJson = CollectSettingsUtils.decryptCollectSettings(effectiveServerName, effectiveRoleId, effectiveDeviceConfigurationBundle.getBase64EncryptedSettings());
            if (settingsJson == null || settingsJson.length <= 0) {
                startDownloadingCases();
            } else {
                File cacheDir = Collect.getInstance().getCacheDir();
                File settingsFile = new File(cacheDir, "quick-setup.settings");
                FileUtils.writeByteArrayToFile(settingsFile, settingsJson);
                new SettingsFileInstallerImpl(this).tryToInstallSettingsFile(settingsFile, false, true);
            }
        }
        catch (Exception ex) {
            // Any failure in decrypting, writing or installing is logged, appended to the errors
            // file and shown, and the chain stops there.
            Log.e(TAG, ex.getMessage(), ex);
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(ex, this);
            showMessage(getString(R.string.error_occured), ex.getMessage());
        }
    }

    @Override
    public void onSettingsInstalled(File origSettingsFile) {
        // The settings sentence is added before cases so it comes first in the final text.
        confirmationText.append(getString(R.string.quick_setup_confirmed_settings)).append(" ");
        startDownloadingCases();
    }

    @Override
    public void onSettingsFailed(File settingsFile) {
        // The chain stops here and the screen stays open.
        showMessage(getString(R.string.error_occured), getString(R.string.error_installing_settings_file), false);
    }

    private void startDownloadingCases() {
        // Cases are downloaded only when a bundle exists and requests the cases dataset; either
        // way the forms step follows.
        if (effectiveDeviceConfigurationBundle != null && effectiveDeviceConfigurationBundle.isIncludeCasesDataset()) {
            updateCasesTask = new UpdateCasesTask(this);
            updateCasesTask.execute();
        }
        else {
            startDownloadingForms();
        }
    }

    private void startDownloadingForms() {
        // The bundle's form ids are passed to the form-list task as an array; a missing bundle or
        // an empty set ends the chain.
        Set<String> formIds = effectiveDeviceConfigurationBundle == null ? null : effectiveDeviceConfigurationBundle.getFormIds();
        if (formIds == null || formIds.isEmpty()) {
            showFurtherInstructions();
        }
        else {
            downloadFormListTask = new DownloadFormListTask(true);
            downloadFormListTask.setDownloaderListener(this);
            downloadFormListTask.execute(formIds.toArray(new String[formIds.size()]));
        }
    }

    private void showFurtherInstructions() {
        // This is the last step of a successful chain, so the spinner is closed for good.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        String extraInstructions = null;
        if (effectiveDeviceConfigurationBundle != null) {
            extraInstructions = effectiveDeviceConfigurationBundle.getExtraInstructions();
        }
        // Extra instructions are separated from earlier text by a blank line, e.g. "A " and "B"
        // become "A " then two line breaks then "B".
        if (StringUtils.isNotBlank(extraInstructions)) {
            if (confirmationText.length() > 0) {
                confirmationText.append("\n\n");
            }
            confirmationText.append(extraInstructions);
        }

        // With no confirmation text and no instructions, the no-config success text is shown
        // instead; both paths close the screen on dismiss.
        if (confirmationText.length() > 0) {
            showMessage(getString(R.string.success), confirmationText.toString(), true);
        }
        else {
            showMessage(getString(R.string.success), getString(R.string.quick_setup_success_no_config), true);
        }
    }

    @Override
    protected void onDestroy() {
        // The downloaded configuration is not kept once the screen is destroyed. showFurtherInstructions
        // checks it for null.
        effectiveDeviceConfigurationBundle = null;
        effectiveRoleId = null;
        // Running tasks lose their listener so they cannot call back into a destroyed activity.
        if (downloadFormListTask != null) {
            downloadFormListTask.setDownloaderListener(null);
        }
        if (downloadFormsTask != null) {
            downloadFormsTask.getBase().setDownloaderListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void formListDownloadingComplete(FormsAndGroupsDetails fgDetails) {
        // A null field means Cancel was pressed, so the result is dropped.
        if (downloadFormListTask == null) {
            return;
        }
        downloadFormListTask = null;
        // These special keys in the forms map mark error states rather than forms; they are
        // checked in this order and each ends the chain.
        if (fgDetails.formsDetails.containsKey("dlauthrequired")) {
            showMessage(getString(R.string.error_occured), getString(R.string.quick_setup_invalid_credentials));
        } else if (fgDetails.formsDetails.containsKey("dlerrormessage")) {
            // Download failed
            String dialogMessage = getString(R.string.list_failed_with_error,
                    fgDetails.formsDetails.get("dlerrormessage").errorStr);
            showMessage(getString(R.string.load_remote_form_error), dialogMessage);
        } else if (fgDetails.formsDetails.containsKey("dlappupdaterequired")) {
            // An update-required result closes the spinner and asks for an app update, leaving
            // this screen open.
            String errorMsg = fgDetails.formsDetails.get("dlappupdaterequired").errorStr;
            dismissProgressDialog();
            runOnUiThread(() -> UIUtils.showUpdateVersionDialog(errorMsg, QuickSetupActivity.this));
        } else {
            // Every entry of the map is treated as a form to download; an empty map ends the chain
            // with the final message.
            Collection<FormDetails> forms = fgDetails.formsDetails.values();
            if (forms.size() > 0) {
                downloadFormsTask = new DownloadFormsTask(true, true);
                downloadFormsTask.getBase().setDownloaderListener(this);
                downloadFormsTask.execute(forms.toArray(new FormDetails[forms.size()]));
            }
            else {
                showFurtherInstructions();
            }
        }
    }

    @Override
    public void formsDownloadingComplete(HashMap<FormDetails, String> resultInfo) {
        downloadFormsTask = null;
        // Counts every entry of the result map without reading its values, so 0 entries use the
        // multiple-forms text with "0".
        int numForms = resultInfo.size();
        if (numForms == 1) {
            confirmationText.append(getString(R.string.quick_setup_confirmed_one_form));
        }
        else {
            confirmationText.append(getString(R.string.quick_setup_confirmed_multiple_forms, String.valueOf(numForms)));
        }
        showFurtherInstructions();
    }

    @Override
    public void progressUpdate(String currentFile, int progress, int total) {
        // Shows the current file and its position, e.g. file 2 of 5, while the spinner is visible.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(getString(R.string.fetching_file,
                    currentFile, String.valueOf(progress), String.valueOf(total)));
        }
    }

    @Override
    public void onCasesUpdateResult(CasesUpdateResult result) {
        updateCasesTask = null;

        // Copied into a mutable list because the success path rewrites each message in place.
        List<String> messages = new ArrayList<>(result.getMessages());
        if (result.isAppUpdateRequired()) {
            dismissProgressDialog();
            if (messages.size() > 0) {
                runOnUiThread(() -> UIUtils.showUpdateVersionDialog(messages.get(0), QuickSetupActivity.this));
            }
        } else {
            // A single message that matches, ignoring case, the dedicated-workspace text for the
            // current server leads to the dedicated-workspace prompt instead of the forms step.
            if (messages.size() == 1 && messages.get(0).equalsIgnoreCase(
                    getString(R.string.dedicated_workspace_required_msg, Collect.getCurrentWorkspace().retrieveServerName()))) {
                Utils.presentDedicatedWorkspaceRequired(QuickSetupActivity.this);
            } else if (!result.isAuthorized()) {
                // If the request was not authorized, the first message is shown, or the
                // invalid-credentials text when it is missing or blank.
                String errorMessage = null;
                if (messages.size() > 0) {
                    errorMessage = messages.get(0);
                }
                if (StringUtils.isBlank(errorMessage)) {
                    errorMessage = getString(R.string.quick_setup_invalid_credentials);
                }
                showMessage(getString(R.string.error_occured), errorMessage);
            } else {
                // On success, messages such as "a" and "b" are added after the cases sentence as a
                // line break, " - a", a line break, " - b", and a final line break.
                confirmationText.append(getString(R.string.quick_setup_confirmed_cases)).append(" ");
                if (messages.size() > 0) {
                    confirmationText.append("\n");
                    for (int i = 0; i < messages.size(); i++) {
                        messages.set(i, " - " + messages.get(i));
                    }
                    confirmationText.append(StringUtils.join(messages, "\n"));
                    confirmationText.append("\n");
                }
                startDownloadingForms();
            }
        }
    }

    @Override
    public void onProgress(String message) {
        // Progress text from the cases update replaces the spinner message while it is visible.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(message);
        }
    }

    @Override
    public void applyAnyPendingCredentials(SharedPreferences.Editor editor) {
        // Writes the pending credentials into the caller's editor only once, then clears the flag
        // and values, so later calls do nothing.
        if (applyEffectiveCredentials) {
            installUserCredentials(editor, effectiveServerName, effectiveUsername, effectivePassword);
            applyEffectiveCredentials = false;
            effectiveServerName = null;
            effectiveUsername = null;
            effectivePassword = null;
        }
    }

    @Override
    public void dismissProgressDialog() {
        // Called by the listeners before an update dialog so the spinner does not stay behind it.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Uses the same keys the screen reads at startup; the caller decides whether the editor is
     * committed or applied.
     */
    private void installUserCredentials(SharedPreferences.Editor editor, String serverName, String username, String password) {
        editor.putString("client_name", serverName);
        editor.putString("username", username);
        editor.putString("password", password);
    }

    @Override
    public void onOldAppVersionUsage(String message) {
        // Ends the chain on the UI thread by closing the spinner and asking for an app update,
        // leaving the screen open.
        runOnUiThread(() -> {
            dismissProgressDialog();
            UIUtils.showUpdateVersionDialog(message, QuickSetupActivity.this);
        });
    }
}
