/*
 * Registers a new workspace from a typed name and can then run a quick setup that pulls
 * configuration, cases and forms from a server using the typed credentials. The run button calls
 * createWorkspace and then runQuickSetup, which stores the credentials, shows one progress dialog
 * and starts a device configuration download. Each asynchronous callback starts the next stage in
 * the order settings install, cases update, form list, form download, and the chain ends in
 * showFurtherInstructions or in an error dialog. Task fields hold the running stage; cancelling or
 * finishing a stage nulls its field. confirmationText collects success lines across the stages and
 * is shown when the chain ends, after which the screen finishes.
 */
package com.torlatro.collect.android.workspace;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.torlatro.collect.AppCompatDefaultActivity;
import com.torlatro.collect.android.R;
import com.torlatro.collect.android.quicksetup.DeviceConfigurationBundle;
import com.torlatro.collect.android.quicksetup.DownloadDeviceConfigurationListener;
import com.torlatro.collect.android.quicksetup.DownloadDeviceConfigurationResult;
import com.torlatro.collect.android.quicksetup.DownloadDeviceConfigurationTask;
import com.torlatro.collect.android.settings.SettingsFileInstallerImpl;
import com.torlatro.collect.android.settings.SettingsListener;
import com.torlatro.collect.android.storage.DataLocation;
import com.torlatro.collect.android.storage.StorageManager;
import com.torlatro.collect.android.task.UpdateCasesTask;
import com.torlatro.collect.common.cases.CasesUpdateResult;
import com.torlatro.collect.common.cases.UpdateCasesListener;
import com.torlatro.collect.common.listeners.FormDownloaderListener;
import com.torlatro.collect.common.listeners.FormListDownloaderListener;
import com.torlatro.collect.common.logic.FormDetails;
import com.torlatro.collect.common.logic.FormsAndGroupsDetails;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.IconOverride;
import com.torlatro.collect.util.UIUtils;
import com.torlatro.collect.util.Utils;
import com.torlatro.commons.utils.CollectSettingsUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.activities.SplashScreenActivity;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.preferences.PreferencesActivity;
import org.raltalor.collect.android.tasks.DownloadFormListTask;
import org.raltalor.collect.android.tasks.DownloadFormsTask;

/**
 * Acts as the listener for each stage of the quick setup chain, because it is passed as the
 * listener to every task and installer it creates, so completion, error and progress callbacks for
 * those stages arrive here.
 */
public class AddWorkspaceActivity extends AppCompatDefaultActivity implements DownloadDeviceConfigurationListener, SettingsListener,
        FormListDownloaderListener, FormDownloaderListener, UpdateCasesListener {

    public static final int ACTIVITY_REQUEST_CODE = 101;
    private static final String TAG = "AddWorkspaceActivity";

    /**
     * Shared by all stages of the quick setup. Each dismissal path here also sets it back to null,
     * so the null checks elsewhere tell whether a progress dialog is up.
     */
    private ProgressDialog mProgressDialog;

    private EditText workspaceNameTxt;
    private CheckBox dedicatedWorkspaceCh;

    private EditText serverNameTxt;
    private EditText userNameTxt;
    private EditText passwordTxt;

    /**
     * Non-null only while the configuration download is expected to report. The three server
     * callbacks null it on arrival and the cancel button nulls it, so a result that reaches a
     * callback after cancellation is dropped.
     */
    private DownloadDeviceConfigurationTask downloadDeviceConfigurationTask;
    /**
     * Configuration returned by the server. Later stages read its form ids, cases flag and extra
     * instructions, and installDeviceConfiguration pairs it with effectiveRoleId for decryption.
     */
    private DeviceConfigurationBundle effectiveDeviceConfigurationBundle;
    private String effectiveRoleId;
    /**
     * Task fields for the later stages. Each is set when its stage starts and nulled when its
     * result arrives or when the cancel button stops it.
     */
    private UpdateCasesTask updateCasesTask;
    private DownloadFormsTask downloadFormsTask;
    private DownloadFormListTask downloadFormListTask;
    /**
     * Read from the intent extra launch_splash_screen_at_the_end. When true, finishActivity starts
     * the splash screen before closing.
     */
    private boolean launchSplashScreenAtTheEnd;

    /**
     * Computed once from the first name that passes validation and reused by later createWorkspace
     * calls, so pressing a button again after a failed quick setup targets the same folder.
     */
    private String newWorkspaceRootFolderName;

    /**
     * Success text built up across the stages. runQuickSetup replaces it with an empty builder at
     * the start of each run.
     */
    private StringBuilder confirmationText;

    /**
     * Credentials captured by runQuickSetup for a one-time reapply through
     * applyAnyPendingCredentials, which clears the flag and the three values after use.
     */
    private boolean applyEffectiveCredentials = false;
    private String effectiveServerName;
    private String effectiveUsername;
    private String effectivePassword;

    /**
     * Binds the form fields, fills the connection fields from the intent, shows or hides the
     * network warning, and wires the three buttons and the info link. The dedicated checkbox
     * starts checked.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_workspace_layout);

        initToolbar(IconOverride.SCTO_LOGO);

        workspaceNameTxt = findViewById(R.id.new_workspace_name);
        dedicatedWorkspaceCh = findViewById(R.id.workspace_dedicated_checkbox);

        serverNameTxt = findViewById(R.id.quick_setup_servername);
        userNameTxt = findViewById(R.id.quick_setup_username);
        passwordTxt = findViewById(R.id.quick_setup_password);

        focusOnField(workspaceNameTxt);
        dedicatedWorkspaceCh.setChecked(true);

        Intent intent = getIntent();
        initFieldsFromIntent(intent);

        launchSplashScreenAtTheEnd = intent != null && intent.getBooleanExtra("launch_splash_screen_at_the_end", false);

        View networkWarning = findViewById(R.id.quick_setup_network_warning);

        // The warning stays hidden only when an active network exists, is connected and is Wi-Fi.
        // For example, a connected mobile data network or no network at all makes it visible.
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getActiveNetworkInfo();
        if ((wifi != null) && (wifi.isConnected()) && (wifi.getType() == ConnectivityManager.TYPE_WIFI)) {
            networkWarning.setVisibility(View.GONE);
        } else {
            networkWarning.setVisibility(View.VISIBLE);
        }

        Button runQuickSetupBtn = findViewById(R.id.btn_run_quick_setup);
        runQuickSetupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // createWorkspace runs first, so a blank name throws before any credential check.
                // A thrown exception is logged, appended to the errors file and shown, and
                // runQuickSetup is then skipped.
                try {
                    createWorkspace();
                    runQuickSetup();
                } catch (Exception e) {
                    Log.e(TAG, "Cannot register workspace: " + e.getMessage(), e);
                    SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, AddWorkspaceActivity.this);

                    showMessage(getString(R.string.error_occured), e.getMessage());
                }
            }
        });

        Button cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Button saveWorkspaceOnlyButton = findViewById(R.id.btn_save_workspace_only);
        saveWorkspaceOnlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the credentials into the new workspace's own settings without contacting
                // the server, then closes the screen. Any failure leaves the screen open with an
                // error dialog.
                try {
                    Workspace workspace = createWorkspace();
                    saveServerConnectionSettings(workspace);
                    finishActivity();
                } catch (Exception e) {
                    Log.e(TAG, "Cannot register workspace: " + e.getMessage(), e);
                    SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, AddWorkspaceActivity.this);

                    showMessage(getString(R.string.error_occured), e.getMessage());
                }
            }
        });

        TextView dedicatedWorkspaceLink = findViewById(R.id.workspace_dedicated_link);
        dedicatedWorkspaceLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessage(getString(R.string.workspaces_dedicated_popup_title), getString(R.string.workspaces_dedicated_popup_text), false);
            }
        });
    }

    /**
     * Prefills the add screen with the current workspace's server name, username and password.
     * When called from PreferencesActivity, it also finishes that activity before the intent is
     * returned.
     */
    public static Intent createAddWorkspaceScreenWithPrepopulatedInfo(Context context) {
        Intent intent = new Intent(context, AddWorkspaceActivity.class);

        Workspace currentWorkspace = Collect.getCurrentWorkspace();
        intent.putExtra("serverName", currentWorkspace.retrieveServerName());
        intent.putExtra("username", currentWorkspace.retrieveUsername());
        intent.putExtra("password", currentWorkspace.retrievePassword());

        if (context instanceof PreferencesActivity) {
            ((PreferencesActivity) context).finish();
        }

        return intent;
    }

    /**
     * With a null intent the three fields are set to empty strings. Otherwise each field takes its
     * extra, which getStringExtra returns as null when the extra is absent.
     */
    private void initFieldsFromIntent(Intent intent) {
        String serverName = "";
        String username = "";
        String password = "";

        if (intent != null) {
            serverName = intent.getStringExtra("serverName");
            username = intent.getStringExtra("username");
            password = intent.getStringExtra("password");
        }

        serverNameTxt.setText(serverName);
        userNameTxt.setText(username);
        passwordTxt.setText(password);
    }

    /**
     * Validates the trimmed name, derives the folder name, passes the data root folder to
     * StorageManager.assertDataRootFolder, then registers a workspace only if none exists for that
     * folder. The name is saved on every call, so a changed name on a second press updates the
     * stored name while the folder stays the same. Sets RESULT_OK for the caller on success. A
     * blank name throws WorkspaceException with the localized message.
     */
    private Workspace createWorkspace() throws WorkspaceException, IOException {
        String newWorkspaceName = workspaceNameTxt.getText().toString().trim();

        if (StringUtils.isBlank(newWorkspaceName)) {
            throw new WorkspaceException(getString(R.string.workspaces_add_missing_name));
        }

        if (newWorkspaceRootFolderName == null) {
            newWorkspaceRootFolderName = Utils.createWorkspaceFolderName(newWorkspaceName);
        }

        File dataRootFolder = new File(DataLocation.INTERNAL.getLocationRootFolder(this), newWorkspaceRootFolderName);
        StorageManager.getInstance().assertDataRootFolder(this, dataRootFolder);

        Workspace newWorkspace = Collect.getInstance().getWorkspaceManager().findWorkspace(newWorkspaceRootFolderName);
        if (newWorkspace == null) {
            newWorkspace = Collect.getInstance().getWorkspaceManager().createWorkspace(newWorkspaceRootFolderName, workspaceNameTxt.getText().toString().trim(),
                    dedicatedWorkspaceCh.isChecked());

            Log.w(TAG, "New workspace created: " + newWorkspace.getRootFolder().getAbsolutePath());
        }

        Utils.saveWorkspaceName(newWorkspaceName, dataRootFolder);

        setResult(RESULT_OK);

        return newWorkspace;
    }

    /**
     * Trims and lowercases the server and username but keeps the password as typed, so " Example "
     * becomes "example". Writes to the given workspace's general settings with apply, which does
     * not wait for the disk write.
     */
    private void saveServerConnectionSettings(Workspace newWorkspace) {
        String newServerName = serverNameTxt.getText().toString().trim().toLowerCase();
        String newUsername = userNameTxt.getText().toString().trim().toLowerCase();
        String newPassword = passwordTxt.getText().toString();

        SharedPreferences.Editor generalEditor = newWorkspace.getGeneralSettings().edit();
        installUserCredentials(generalEditor, newServerName, newUsername, newPassword);
        generalEditor.apply();
    }

    /**
     * Requires all three connection fields, checked in the order server, username, password. The
     * first empty one gets an error and focus, and nothing is stored or started. The password is
     * not trimmed, so a password of spaces passes.
     */
    private void runQuickSetup() {
        String newServerName = serverNameTxt.getText().toString().trim().toLowerCase();
        String newUsername = userNameTxt.getText().toString().trim().toLowerCase();
        String newPassword = passwordTxt.getText().toString();

        if (StringUtils.isEmpty(newServerName)) {
            showMessage(getString(R.string.error_occured), getString(R.string.quick_setup_missing_credentials));
            focusOnField(serverNameTxt);
            return;
        }

        if (StringUtils.isEmpty(newUsername)) {
            showMessage(getString(R.string.error_occured), getString(R.string.quick_setup_missing_credentials));
            focusOnField(userNameTxt);
            return;
        }

        if (StringUtils.isEmpty(newPassword)) {
            showMessage(getString(R.string.error_occured), getString(R.string.quick_setup_missing_credentials));
            focusOnField(passwordTxt);
            return;
        }

        // Credentials go into the settings returned by Collect.getWorkspaceGeneralSettings. They
        // are committed synchronously because both URLs below are built from these same
        // preferences.
        SharedPreferences generalSharedPreferences = Collect.getWorkspaceGeneralSettings();

        SharedPreferences.Editor generalEditor = generalSharedPreferences.edit();
        installUserCredentials(generalEditor, newServerName, newUsername, newPassword);
        generalEditor.commit();

        // Kept for applyAnyPendingCredentials. The server name is also read later as a decryption
        // input in installDeviceConfiguration.
        applyEffectiveCredentials = true;
        this.effectiveServerName = newServerName;
        this.effectiveUsername = newUsername;
        this.effectivePassword = newPassword;

        String downloadDeviceConfigurationUrl = Utils.createDownloadSettingsUrl(generalSharedPreferences, this);
        String downloadFormListUrl = Utils.createClientUrl(generalSharedPreferences, Collect.getInstance()) + getString(R.string.default_odk_formlist);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
        mProgressDialog.setTitle(getString(R.string.downloading_data));
        mProgressDialog.setMessage(getString(R.string.quick_setup_checking_settings));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        // Cancel stops whichever stage tasks exist and nulls their fields. This also makes the
        // configuration and form list callbacks ignore any result that still arrives.
        mProgressDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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

        // The task receives both URLs and the credentials and reports back through this activity's
        // DownloadDeviceConfigurationListener methods.
        downloadDeviceConfigurationTask = new DownloadDeviceConfigurationTask(downloadDeviceConfigurationUrl, downloadFormListUrl,
                newUsername, newPassword, this);
        downloadDeviceConfigurationTask.execute();
    }

    /**
     * Handling is posted to the UI thread with runOnUiThread. No bundle means the server sent no
     * configuration, so the screen reports success and closes. Otherwise the bundle and role id
     * are kept and the settings install stage begins.
     */
    @Override
    public void onDownloadComplete(final DownloadDeviceConfigurationResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (downloadDeviceConfigurationTask != null) {
                    downloadDeviceConfigurationTask = null;

                    DeviceConfigurationBundle deviceConfigurationBundle = result.getDeviceConfigurationBundle();

                    if (deviceConfigurationBundle == null) {
                        showMessage(getString(R.string.success), getString(R.string.quick_setup_success_no_config), true);
                    } else {
                        effectiveDeviceConfigurationBundle = deviceConfigurationBundle;
                        effectiveRoleId = result.getRoleId();

                        installDeviceConfiguration();
                    }
                }
            }
        });
    }

    /**
     * Shows the server's message and ends the chain. The check on the task field drops errors that
     * arrive after cancel.
     */
    @Override
    public void onServerGenericError(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (downloadDeviceConfigurationTask != null) {
                    downloadDeviceConfigurationTask = null;
                    showMessage(getString(R.string.error_occured), errorMessage);
                }
            }
        });
    }

    /**
     * Falls back to the localized invalid credentials text when the server message is blank or
     * null.
     */
    @Override
    public void onServerInvalidCredentialsError(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (downloadDeviceConfigurationTask != null) {
                    downloadDeviceConfigurationTask = null;
                    showMessage(getString(R.string.error_occured),
                            StringUtils.defaultIfBlank(errorMessage, getString(R.string.quick_setup_invalid_credentials)));
                }
            }
        });
    }

    /**
     * Requests focus and asks the input method to show the keyboard implicitly for that field.
     */
    private void focusOnField(View field) {
        field.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
    }

    private void showMessage(String title, String message) {
        showMessage(title, message, false);
    }

    /**
     * Any visible progress dialog is dismissed first, so every error or success dialog also ends
     * the progress display. With finishOnDismiss, the screen finishes once the alert is closed by
     * any means, not only by the OK button.
     */
    private void showMessage(String title, String message, boolean finishOnDismiss) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setPositiveButton(R.string.ok, null)
                .setMessage(message);

        if (finishOnDismiss) {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finishActivity();
                }
            });
        }

        builder.create().show();
    }

    private void finishActivity() {
        if (launchSplashScreenAtTheEnd) {
            Intent intent = new Intent(this, SplashScreenActivity.class);
            startActivity(intent);
        }

        finish();
    }

    /**
     * Decrypts the bundle's settings using the server name and role id. A null or empty result
     * skips installation and goes straight to cases. Otherwise the bytes are written to
     * quick-setup.settings in the cache folder and handed to the installer, whose outcome arrives
     * in onSettingsInstalled or onSettingsFailed.
     */
    private void installDeviceConfiguration() {
        try {
            byte[] settingsBytes = CollectSettingsUtils.decryptCollectSettings(effectiveServerName, effectiveRoleId,
                    effectiveDeviceConfigurationBundle.getBase64EncryptedSettings());

            if (settingsBytes == null || settingsBytes.length <= 0) {
                startDownloadingCases();
                return;
            }

            File cacheFolder = Collect.getInstance().getCacheDir();
            File settingsFile = new File(cacheFolder, "quick-setup.settings");

            FileUtils.writeByteArrayToFile(settingsFile, settingsBytes);

            SettingsFileInstallerImpl settingsInstaller = new SettingsFileInstallerImpl(this);
            settingsInstaller.tryToInstallSettingsFile(settingsFile, false, false);
        } catch (Exception e) {
            // A failure in decryption, writing or installation is logged, appended to the errors
            // file and shown, which ends the chain.
            Log.e(TAG, e.getMessage(), e);
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, this);

            showMessage(getString(R.string.error_occured), e.getMessage());
        }
    }

    @Override
    public void onSettingsInstalled(File settingsFile) {
        // The trailing space separates this line from the text that later stages append.
        confirmationText
                .append(getString(R.string.quick_setup_confirmed_settings))
                .append(" ");

        startDownloadingCases();
    }

    /**
     * Shows an error but keeps the screen open. No later stage starts.
     */
    @Override
    public void onSettingsFailed(File settingsFile) {
        showMessage(getString(R.string.error_occured), getString(R.string.error_installing_settings_file), false);
    }

    /**
     * Cases are fetched only when a bundle exists and asks for the cases dataset. Otherwise the
     * chain moves directly to forms.
     */
    private void startDownloadingCases() {
        if (effectiveDeviceConfigurationBundle != null && effectiveDeviceConfigurationBundle.isIncludeCasesDataset()) {
            updateCasesTask = new UpdateCasesTask(this);
            updateCasesTask.execute();
        } else {
            startDownloadingForms();
        }
    }

    /**
     * A missing bundle or an empty id set skips both form tasks and ends with the summary.
     * Otherwise the ids are passed as varargs to the form list task; for example, a set of two ids
     * becomes a two-element array.
     */
    private void startDownloadingForms() {
        Set<String> formIds = effectiveDeviceConfigurationBundle == null ? null : effectiveDeviceConfigurationBundle.getFormIds();

        if (formIds == null || formIds.isEmpty()) {
            showFurtherInstructions();
            return;
        }

        downloadFormListTask = new DownloadFormListTask(true);
        downloadFormListTask.setDownloaderListener(this);
        downloadFormListTask.execute(formIds.toArray(new String[formIds.size()]));
    }

    /**
     * Ends the chain on success. Appends the bundle's extra instructions, separated by a blank
     * line when earlier text exists, and shows either the collected text or the generic success
     * message. Either dialog finishes the screen when closed.
     */
    private void showFurtherInstructions() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        // The bundle may already be null here, because onDestroy clears it.
        String extraInstructions = effectiveDeviceConfigurationBundle != null ? effectiveDeviceConfigurationBundle.getExtraInstructions() : null;

        if (StringUtils.isNotBlank(extraInstructions)) {
            if (confirmationText.length() > 0) {
                confirmationText.append("\n\n");
            }
            confirmationText.append(extraInstructions);
        }

        if (confirmationText.length() > 0) {
            showMessage(getString(R.string.success), confirmationText.toString(), true);
        } else {
            showMessage(getString(R.string.success), getString(R.string.quick_setup_success_no_config), true);
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared when the screen is destroyed. showFurtherInstructions tolerates a null bundle.
        effectiveDeviceConfigurationBundle = null;
        effectiveRoleId = null;

        // Detaching the listeners keeps the form tasks from calling back into this destroyed
        // activity.
        if (downloadFormListTask != null) {
            downloadFormListTask.setDownloaderListener(null);
        }
        if (downloadFormsTask != null) {
            downloadFormsTask.getBase().setDownloaderListener(null);
        }
        super.onDestroy();
    }

    /**
     * Entries with the keys dlauthrequired, dlerrormessage and dlappupdaterequired mark failures
     * and are checked in that order, so an auth failure wins over the others. Otherwise every
     * entry in the map is handed to the form download task, and an empty map goes straight to the
     * summary.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void formListDownloadingComplete(FormsAndGroupsDetails fgd) {
        // A null field means the run was cancelled, so the result is dropped.
        if (downloadFormListTask == null) {
            return;
        }
        downloadFormListTask = null;
        final HashMap<String, FormDetails> alerts = fgd.formsDetails;
        if (alerts.containsKey("dlauthrequired")) {
            showMessage(getString(R.string.error_occured), getString(R.string.quick_setup_invalid_credentials));
        } else {
            String statusMsg;
            if (alerts.containsKey("dlerrormessage")) {
                String info = alerts.get("dlerrormessage").errorStr;
                statusMsg = getString(R.string.list_failed_with_error, info);
                showMessage(getString(R.string.load_remote_form_error), statusMsg);

            } else if (alerts.containsKey("dlappupdaterequired")) {
                final String info = alerts.get("dlappupdaterequired").errorStr;
                // The progress dialog is dismissed here because the update dialog does not go
                // through showMessage. The chain stops and the screen stays open.
                dismissProgressDialog();

                runOnUiThread(() -> UIUtils.showUpdateVersionDialog(info, this));
            } else {
                Collection newAlerts = alerts.values();

                if (newAlerts.size() > 0) {
                    // values() is used as a raw collection, hence the unchecked cast. With three
                    // forms listed, a three-element FormDetails array is passed.
                    downloadFormsTask = new DownloadFormsTask(true, true);
                    downloadFormsTask.getBase().setDownloaderListener(this);
                    downloadFormsTask.execute((FormDetails[]) newAlerts.toArray(new FormDetails[newAlerts.size()]));
                } else {
                    showFurtherInstructions();
                }
            }
        }
    }

    /**
     * Appends the singular text for exactly one form and the plural text with the count otherwise,
     * so 3 forms format as "3" and 0 forms also use the plural text. It then shows the summary.
     */
    @Override
    public void formsDownloadingComplete(HashMap<FormDetails, String> result) {
        downloadFormsTask = null;

        int formsCount = result.size();

        if (formsCount == 1) {
            confirmationText.append(getString(R.string.quick_setup_confirmed_one_form));
        } else {
            confirmationText.append(getString(R.string.quick_setup_confirmed_multiple_forms, String.valueOf(formsCount)));
        }

        showFurtherInstructions();
    }

    /**
     * Updates the text only while the progress dialog is up. The numbers are passed as strings, so
     * progress 2 of total 5 gives "2" and "5".
     */
    @Override
    public void progressUpdate(String currentFile, int progress, int total) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(getString(R.string.fetching_file, currentFile, String.valueOf(progress), String.valueOf(total)));
        }
    }

    /**
     * Messages are copied into a new list because the success branch rewrites them.
     * Update-required is checked before authorization; when that branch has no messages it shows
     * nothing further and the chain stops. An unauthorized result shows the first message, or the
     * invalid credentials text when that message is missing or blank.
     */
    @Override
    public void onCasesUpdateResult(CasesUpdateResult result) {
        updateCasesTask = null;

        List<String> messages = new ArrayList<>(result.getMessages());

        if (result.isAppUpdateRequired()) {
            dismissProgressDialog();

            if (messages.size() > 0) {
                runOnUiThread(() -> UIUtils.showUpdateVersionDialog(messages.get(0), this));
            }
        } else if (!result.isAuthorized()) {
            String lastMessage = messages.size() > 0 ? messages.get(0) : null;
            if (StringUtils.isBlank(lastMessage)) {
                lastMessage = getString(R.string.quick_setup_invalid_credentials);
            }

            showMessage(getString(R.string.error_occured), lastMessage);
        } else {
            // On success each message is prefixed and joined with line breaks. For example,
            // messages a and b append a line break, " - a", a line break, " - b" and a final line
            // break, and then forms are fetched.
            confirmationText
                    .append(getString(R.string.quick_setup_confirmed_cases))
                    .append(" ");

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

    /**
     * Progress text is shown only while the dialog is up; otherwise it is dropped.
     */
    @Override
    public void onProgress(String message) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(message);
        }
    }

    /**
     * Writes the credentials captured by runQuickSetup into the caller's editor at most once per
     * run. The caller applies or commits the editor.
     */
    @Override
    public void applyAnyPendingCredentials(SharedPreferences.Editor generalEditor) {
        if (applyEffectiveCredentials) {
            installUserCredentials(generalEditor, effectiveServerName, effectiveUsername, effectivePassword);
            applyEffectiveCredentials = false;

            // Cleanup
            effectiveServerName = null;
            effectiveUsername = null;
            effectivePassword = null;
        }
    }

    @Override
    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Dismissal and the update dialog are posted together to the UI thread.
     */
    @Override
    public void onOldAppVersionUsage(String messageToAdministrator) {
        runOnUiThread(() -> {
            dismissProgressDialog();
            UIUtils.showUpdateVersionDialog(messageToAdministrator, this);
        });
    }

    /**
     * Only puts the three keys client_name, username and password. The caller decides whether to
     * apply or commit.
     */
    private void installUserCredentials(SharedPreferences.Editor editor, String serverName, String username, String password) {
        editor.putString("client_name", serverName);
        editor.putString("username", username);
        editor.putString("password", password);
    }
}
