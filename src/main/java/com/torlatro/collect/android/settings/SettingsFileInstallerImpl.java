/*
 * Installs a serialized settings file into the current workspace and asks the user for input where
 * needed. tryToInstallSettingsFile chooses one of three paths: a confirmation prompt, a silent
 * install, or a retry menu when StorageManager already has the file marked as failed.
 * doInstallSettingsFile reads the file's workspace_dedicated flag and compares it with the current
 * workspace, which may defer the work to a dedication dialog. initiateSettingsFileInstallation
 * then marks the file failed, migrates data if the file's storage location differs, and hands the
 * preferences to the SettingsFileLoader. Results reach the activity only if it implements
 * SettingsListener.
 */
package com.torlatro.collect.android.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlatro.collect.android.R;
import com.torlatro.collect.android.quicksetup.DownloadDeviceConfigurationListener;
import com.torlatro.collect.android.storage.DataLocation;
import com.torlatro.collect.android.storage.DataMigrationActivity;
import com.torlatro.collect.android.storage.DataMigrationListener;
import com.torlatro.collect.android.storage.DataMigrationTask;
import com.torlatro.collect.android.storage.SpaceRequirements;
import com.torlatro.collect.android.storage.StorageManager;
import com.torlatro.collect.android.workspace.AddWorkspaceActivity;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.ToastUtil;
import com.torlatro.collect.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.raltalor.collect.android.activities.MainMenuActivity;
import org.raltalor.collect.android.application.Collect;

/**
 * Attempts to install a settings file, which contains the device configuration/settings.
 */
public class SettingsFileInstallerImpl implements SettingsInstaller {
    private static final String TAG = "SettingsFileInstallerImpl";
    /**
     * Hosts every dialog, string lookup and started activity. It also receives callbacks when it
     * implements SettingsListener or DownloadDeviceConfigurationListener.
     */
    private final Activity activeActivity;
    private final SettingsFileLoader settingsFileLoader;
    /**
     * Progress dialog for a running data migration. The progress callback updates its text, and
     * the completion and error callbacks dismiss it.
     */
    private ProgressDialog mDataMigrationDialog;
    /**
     * Holds the most recently shown confirmation or retry dialog so dismissDialogs can close it.
     * Each new dialog replaces the reference.
     */
    private AlertDialog mSettingsDialog;
    /**
     * The migration task in flight. Both the completion and error callbacks set it back to null,
     * so the debug Interrupt button has nothing to cancel once the task has finished.
     */
    private DataMigrationTask settingsImportDataMigrationTask;

    /**
     * Uses SettingsFileLoaderImpl to write the preferences.
     */
    public SettingsFileInstallerImpl(Activity activeActivity) {
        this(activeActivity, new SettingsFileLoaderImpl());
    }

    /**
     * Lets a different loader be supplied, for example one that does not touch real preferences.
     */
    public SettingsFileInstallerImpl(Activity activeActivity, SettingsFileLoader settingsFileLoader) {
        this.activeActivity = activeActivity;
        this.settingsFileLoader = settingsFileLoader;
    }

    /**
     * Closes only the confirmation or retry dialog; the migration progress dialog is left alone.
     */
    @Override
    public void dismissDialogs() {
        if (mSettingsDialog != null && mSettingsDialog.isShowing()) {
            mSettingsDialog.dismiss();
        }
    }

    /**
     * Request confirmation from the user to install a settings file. Outcomes of this request
     * are communicated via a {@link SettingsListener} which the consuming class must implement.
     *
     * @param settingsFile                               the settings file to be read
     * @param showDialog                                 if user confirmation is needed (if false, no dialog will be shown but
     *                                                   the installation will still be attempted).
     * @param checkCurrentWorkspaceForConstraints        true if current workspace should be checked for constraints, else false.
     */
    @Override
    public boolean tryToInstallSettingsFile(final File settingsFile, boolean showDialog,
                                            boolean checkCurrentWorkspaceForConstraints) {
        // Returns true when the confirmation prompt is shown. A silent install returns the result
        // of doInstallSettingsFile. The retry menu returns false, because the user's choice is
        // acted on later in its click handler.
        StorageManager storageManager = StorageManager.getInstance();
        if (!storageManager.hasSettingsFileFailedBefore(settingsFile)) {
            // if the settings file hasn't been seen before, preference "showDialog" determines whether to
            // show a confirmation dialog or not.
            if (showDialog) {
                showSettingsFileInstallationConformationDialog(settingsFile,
                        checkCurrentWorkspaceForConstraints);
                return true;
            } else {
                return doInstallSettingsFile(settingsFile, false,
                        checkCurrentWorkspaceForConstraints);
            }

        } else {
            // if the settings file has been seen before, ask the user what to do
            int selectedOption = 0;
            // selectedOption 0 pre-checks the first entry, "try again", so pressing OK without
            // touching the list retries with migration.
            AlertDialog.Builder builder = new AlertDialog.Builder(activeActivity);

            // prepare list of options
            List<String> options = new ArrayList<>();
            // The order in which these options are added defines the positions that the switch in
            // onClick maps to actions. Reordering them changes what each choice does.
            options.add(getString(R.string.settings_import_error_option_try_again));
            options.add(getString(R.string.settings_import_error_option_try_again_not_migrate));
            options.add(getString(R.string.settings_import_error_option_ignore_once));
            options.add(getString(R.string.settings_import_error_option_ignore_forever));

            // present list of options
            ArrayAdapter<String> mAdapter = new ArrayAdapter<>(activeActivity,
                    android.R.layout.simple_list_item_single_choice, options);
            LayoutInflater inflater = activeActivity.getLayoutInflater();
            View rootView = inflater.inflate(R.layout.list_msg_dialog, null);
            TextView tvMessage = rootView.findViewById(R.id.tv_msg);
            tvMessage.setText(R.string.settings_import_error_warning);
            final ListView lvItems = rootView.findViewById(R.id.lv_items);
            lvItems.setAdapter(mAdapter);
            lvItems.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lvItems.setItemChecked(selectedOption, true);
            builder.setView(rootView);
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int ignored) {
                    // getCheckedItemPosition gives a negative value when nothing is checked, so
                    // that case falls through without acting.
                    int checkedPosition = lvItems.getCheckedItemPosition();
                    if (checkedPosition >= 0) {
                        // Position 0 retries with migration and position 1 retries without it.
                        // Position 2, "ignore once", has no case, so nothing happens and the file
                        // keeps its failed mark. Position 3 deletes the file; if the delete fails,
                        // the failure is only logged.
                        switch (checkedPosition) {
                            case 0:
                                doInstallSettingsFile(settingsFile, false,
                                        checkCurrentWorkspaceForConstraints);
                                break;
                            case 1:
                                doInstallSettingsFile(settingsFile, true,
                                        checkCurrentWorkspaceForConstraints);
                                break;
                            case 3:
                                //Ignore forever, delete file
                                if (!settingsFile.delete()) {
                                    Log.w(TAG, "Could not delete " + settingsFile.getAbsolutePath());
                                }
                                break;
                        }
                    }
                }
            });
            // Kept in the field so dismissDialogs can close it, for example when the activity goes
            // away.
            mSettingsDialog = builder.create();
            mSettingsDialog.show();
        }
        // Also reached after the retry menu is shown, since no install has happened yet.
        return false;
    }

    /**
     * Asks the user to confirm the installation; the dialog message names the current workspace.
     */
    private void showSettingsFileInstallationConformationDialog(
            final File settingsFile, boolean checkCurrentWorkspaceForConstraints) {

        // Created up front so the message and buttons can be attached once the message text has
        // been built from the file's location and the workspace name.
        mSettingsDialog = new AlertDialog.Builder(activeActivity).create();
        DialogInterface.OnClickListener dialogYesNoListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                        // The negative button needs no action beyond the dismiss above.
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Wraps the install so that an exception thrown from the
                                // password-dialog path is logged and written to the errors file
                                // instead of propagating out of the click handler.
                                Runnable doInstall = new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            doInstallSettingsFile(settingsFile,
                                                    false, checkCurrentWorkspaceForConstraints);
                                        } catch (Exception e) {
                                            Log.e(TAG, e.getMessage(), e);
                                            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e,
                                                    activeActivity);
                                        }
                                    }
                                };

                                // Re-enters tryToInstallSettingsFile with showDialog true. This
                                // brings the prompt back, or the retry menu if the file has been
                                // marked failed by then.
                                Runnable cancelInstall = new Runnable() {
                                    @Override
                                    public void run() {
                                        tryToInstallSettingsFile(settingsFile, true,
                                                checkCurrentWorkspaceForConstraints);
                                    }
                                };

                                // When an admin password exists, the install runs only through the
                                // password dialog's callbacks; otherwise it runs at once.
                                if (MainMenuActivity.isAdminPasswordSet()) {
                                    AlertDialog passwordDialog =
                                            MainMenuActivity.showAdminAccessPasswordDialog(
                                                    activeActivity, false, doInstall, cancelInstall);
                                    passwordDialog.show();
                                } else {
                                    doInstall.run();
                                }
                                break;
                        }
                    }
                };

        mSettingsDialog.setCancelable(true);

        String message = getString(R.string.settings_import_file_found);

        // If the settings file's data location differs from the current data location, add a warning.
        DataLocation currentDataLocation = StorageManager.getInstance().getCurrentDataLocation(activeActivity);
        // A warning is added only when the file names a location and it differs from the current
        // one. A null location, meaning the key is missing or the file could not be read, adds no
        // warning.
        DataLocation settingsFileDataLocation = settingsFileDataLocation(settingsFile);
        if (settingsFileDataLocation != null && settingsFileDataLocation != currentDataLocation) {

            // Inserts the lower-cased internal or external storage name into the warning text.
            message += "\n\n" + getString(R.string.settings_import_data_location_warning,
                    (settingsFileDataLocation == DataLocation.INTERNAL) ?
                            getString(R.string.admin_settings_workspace_storage_location_internal).toLowerCase() :
                            getString(R.string.admin_settings_workspace_storage_location_external).toLowerCase());
        }

        message += "\n\n" + getString(R.string.settings_import_proceed_message,
                    Collect.getCurrentWorkspace().getName());
        mSettingsDialog.setMessage(message);
        // Both buttons share one listener, which tells them apart by the button id it receives.
        mSettingsDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                getString(android.R.string.cancel), dialogYesNoListener);
        mSettingsDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(android.R.string.ok), dialogYesNoListener);
        mSettingsDialog.show();
    }

    /**
     * This method checks the settings file against the constraints of the current workspace and runs
     * the installation, asks the user first, or does the set-up for creating a new workspace.
     *
     * @param settingsFile the settings file it is trying to install
     * @param skipMigration true if data migration should be skipped
     * @param checkCurrentWorkspaceForConstraints true if the current workspace should be checked for constraints
     * @return the installation result; false if it was deferred to a dialog or the file could not be read.
     */
    boolean doInstallSettingsFile(final File settingsFile, boolean skipMigration,
                                  boolean checkCurrentWorkspaceForConstraints) {
        try {
            // The whole file is read once. Each constraint check below deserializes these bytes
            // again, so a malformed file throws here and is handled by the catch.
            byte[] json = FileUtils.readFileToByteArray(settingsFile);

            // First, check if the current workspace should be dedicated
            if (checkCurrentWorkspaceForConstraints && needsSoftWarningBeforeDedicatingWorkspace(json)) {
                // Any download progress dialog is dismissed first so it does not stay on screen
                // behind the confirmation.
                if (activeActivity instanceof DownloadDeviceConfigurationListener) {
                    ((DownloadDeviceConfigurationListener) activeActivity).dismissProgressDialog();
                }
                // The method returns false straight away. Installation happens later from a dialog
                // callback whose return value is discarded: "yes" installs with dedication true,
                // "no" with false.
                Utils.presentDedicatedWorkspaceConfirmation(activeActivity,
                        // Yes, they want to dedicate
                        () -> initiateSettingsFileInstallation(settingsFile, skipMigration, true,
                                checkCurrentWorkspaceForConstraints),
                        // No, install without dedicating
                        (() -> initiateSettingsFileInstallation(settingsFile, skipMigration, false,
                                checkCurrentWorkspaceForConstraints)));
            } else if (checkCurrentWorkspaceForConstraints && needsHardWarningBeforeDedicatingWorkspace(json)) {
                if (activeActivity instanceof DownloadDeviceConfigurationListener) {
                    ((DownloadDeviceConfigurationListener) activeActivity).dismissProgressDialog();
                }
                // Offers a single action, so the only way to continue is an install with
                // dedication true.
                Utils.presentDedicatedWorkspaceRequired(activeActivity,
                        // Dedication is required
                        () -> initiateSettingsFileInstallation(settingsFile, skipMigration, true,
                                checkCurrentWorkspaceForConstraints));
            } else if (checkCurrentWorkspaceForConstraints && needsSoftWarningBeforeUnDedicatingWorkspace(json)) {
                if (activeActivity instanceof DownloadDeviceConfigurationListener) {
                    ((DownloadDeviceConfigurationListener) activeActivity).dismissProgressDialog();
                }
                // Mirrors the dedicate case with the values swapped: "yes" installs with
                // dedication false, "no" keeps it true.
                Utils.presentUndedicateWorkspaceConfirmation(activeActivity,
                        // Yes, they want to un_dedicate
                        () -> initiateSettingsFileInstallation(settingsFile, skipMigration, false,
                                checkCurrentWorkspaceForConstraints),
                        // No, keep it dedicated
                        (() -> initiateSettingsFileInstallation(settingsFile, skipMigration, true,
                                checkCurrentWorkspaceForConstraints)));
            } else if (checkCurrentWorkspaceForConstraints && needsNewWorkspace(json)) {
                if (activeActivity instanceof DownloadDeviceConfigurationListener) {
                    ((DownloadDeviceConfigurationListener) activeActivity).dismissProgressDialog();
                }
                // Nothing is installed here. The positive action opens the add-workspace screen
                // instead, and the second action is null.
                Utils.presentUndedicateWorkspaceNotAllowed(activeActivity,
                        () -> {
                            // The current workspace must stay dedicated, so a new workspace must be added.
                            Intent i = AddWorkspaceActivity.createAddWorkspaceScreenWithPrepopulatedInfo(
                                    activeActivity);
                            // The extra is set to false so the add-workspace screen is not told to
                            // launch the splash screen when it ends.
                            i.putExtra("launch_splash_screen_at_the_end", false);
                            activeActivity.startActivity(i);
                            // Only a download-flow activity is finished, so it does not remain
                            // behind the add-workspace screen.
                            if (activeActivity instanceof DownloadDeviceConfigurationListener) {
                                activeActivity.finish();
                            }
                        }, null);
            } else if (checkCurrentWorkspaceForConstraints && shouldDedicationBePreserved(json)) {
                // Preserve the dedicated workspace setting of the current workspace.
                return initiateSettingsFileInstallation(settingsFile, skipMigration, true,
                        checkCurrentWorkspaceForConstraints);
            } else {
                // null passes no dedication value to the loader.
                return initiateSettingsFileInstallation(settingsFile, skipMigration, null,
                        checkCurrentWorkspaceForConstraints);
            }
        } catch (Exception e) {
            // Reached on a read failure or on any deserialization error thrown by the constraint
            // checks. The user gets a toast, and the method returns false.
            Log.e(TAG, "Cannot read from settings file: " + e.getMessage(), e);
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, activeActivity);
            ToastUtil.showToast(activeActivity,
                    getString(R.string.error_installing_settings_file), Toast.LENGTH_LONG);
        }
        return false;
    }

    /**
     * True only when the file explicitly sets workspace_dedicated to true. A missing key (null) or
     * false gives false without asking the workspace.
     */
    private boolean needsSoftWarningBeforeDedicatingWorkspace(byte[] json) throws IOException, ClassNotFoundException {
        Boolean isDedicatedWorkspaceSettingForTargetWorkspace = workspaceIsDedicatedInSettingsFile(json);
        if (Boolean.TRUE.equals(isDedicatedWorkspaceSettingForTargetWorkspace)) {
            return Collect.getCurrentWorkspace()
                    .needsSoftWarningBeforeDedicatingWorkspace(activeActivity.getContentResolver());
        }
        return false;
    }

    private boolean needsHardWarningBeforeDedicatingWorkspace(byte[] json) throws IOException, ClassNotFoundException {
        Boolean isDedicatedWorkspaceSettingForTargetWorkspace = workspaceIsDedicatedInSettingsFile(json);
        if (Boolean.TRUE.equals(isDedicatedWorkspaceSettingForTargetWorkspace)) {
            return Collect.getCurrentWorkspace()
                    .needsHardWarningBeforeDedicatingWorkspace(activeActivity.getContentResolver());
        }
        return false;
    }

    /**
     * An "undedicate workspace" warning is shown if the settings file is for a non-dedicated
     * workspace and the current workspace asks for it.
     *
     * @return true if the warning should be shown, false otherwise.
     */
    private boolean needsSoftWarningBeforeUnDedicatingWorkspace(byte[] json) throws IOException, ClassNotFoundException {
        // Target (to be imported) workspace: un-dedicate
        Boolean isDedicatedWorkspaceInTargetWorkspace = workspaceIsDedicatedInSettingsFile(json);
        // Only an explicit false counts; a missing key gives false.
        if (Boolean.FALSE.equals(isDedicatedWorkspaceInTargetWorkspace)) {
            return Collect.getCurrentWorkspace()
                    .needsSoftWarningBeforeUnDedicatingWorkspace();
        }
        return false;
    }

    /**
     * A new workspace is needed if the settings file is for a non-dedicated workspace while the
     * dedication of the current workspace must persist.
     *
     * @return true if a new workspace is needed, false otherwise.
     */
    private boolean needsNewWorkspace(byte[] json) throws IOException, ClassNotFoundException {
        // Target (to be imported) workspace: un-dedicate
        Boolean isDedicatedWorkspaceInTargetWorkspace = workspaceIsDedicatedInSettingsFile(json);
        if (Boolean.FALSE.equals(isDedicatedWorkspaceInTargetWorkspace)) {
            // Consulted after the undedicate soft warning has been ruled out, so a workspace that
            // both needs that warning and must stay dedicated gets the warning dialog instead.
            return Collect.getCurrentWorkspace().shouldDedicationPersist();
        }
        return false;
    }

    private boolean shouldDedicationBePreserved(byte[] json) throws IOException, ClassNotFoundException {
        // Target (to be imported) workspace: un-dedicate
        Boolean isDedicatedWorkspaceInTargetWorkspace = workspaceIsDedicatedInSettingsFile(json);
        if (Boolean.FALSE.equals(isDedicatedWorkspaceInTargetWorkspace)) {
            // Reached only when no earlier check matched. It leads to a direct install with
            // dedication true, without a dialog.
            return Collect.getCurrentWorkspace().shouldDedicationBePreserved();
        }
        return false;
    }

    /**
     * Attempt to deserialize the settings file, and search for the preference
     * that indicates whether the workspace should be dedicated or not,
     * 'workspace_dedicated'.
     *
     * If found, return correct Boolean. Otherwise, return null. If there is
     * an issue deserializing/reading the file, an IOException or
     * ClassNotFoundException will be thrown.
     */
    static Boolean workspaceIsDedicatedInSettingsFile(byte[] json) throws IOException, ClassNotFoundException {
        // Reads only the first serialized object, unlike retrieveValueFromSettingsFile with
        // isNested. A workspace_dedicated entry that is not a Boolean is skipped, so the result
        // stays null.
        Boolean foundValue = null;
        ByteArrayInputStream fileInputStream = null;
        ObjectInputStream objectInput = null;
        try {
            fileInputStream = new ByteArrayInputStream(json);
            objectInput = SettingsFileLoaderImpl.openSettings(fileInputStream);

            // See if 'workspace_dedicated' exists in the settings file, but do
            // not actually set any preferences.
            Map<String, ?> prefEntries = (Map<String, ?>) objectInput.readObject();
            // The cast to a map is unchecked. If the first object is not a map, a
            // ClassCastException follows, and doInstallSettingsFile's catch handles it.
            for (Map.Entry<String, ?> entry : prefEntries.entrySet()) {
                Object value = entry.getValue();
                String key = entry.getKey();
                if ("workspace_dedicated".equals(key)) {
                    if (value instanceof Boolean) {
                        foundValue = (Boolean) value;
                        break;
                    }
                }
            }
        } finally {
            // closeQuietly accepts null, so both streams can be closed even if opening the
            // settings stream failed.
            IOUtils.closeQuietly(fileInputStream);
            IOUtils.closeQuietly(objectInput);
        }
        return foundValue;
    }

    private boolean initiateSettingsFileInstallation(File settingsFile,
                                                     boolean skipMigration,
                                                     Boolean defaultWorkspaceDedicated,
                                                     boolean checkCurrentWorkspaceForConstraints) {
        // Returns true when the attempt ended synchronously, including a not-enough-space message
        // or a loader failure. Returns false when a migration was started and will re-trigger
        // installation later.
        StorageManager storageManager = StorageManager.getInstance();

        // mark as seen and decidedly broken, in case system dies in the middle of installation.
        // (If it's successful, the 'failed' flag for this file is removed below.)
        storageManager.markSettingsFileAsFailed(settingsFile);

        // When skipMigration is true, the location comparison is bypassed. The post-migration
        // retry relies on this so it does not start another migration.
        if (!skipMigration) {
            DataLocation currentDataLocation = storageManager.getCurrentDataLocation(activeActivity);
            DataLocation settingsFileDataLocation = settingsFileDataLocation(settingsFile);
            // Example: the file says external while the current location is internal. The space is
            // checked, and then data is migrated from internal to external.
            if (settingsFileDataLocation != null && settingsFileDataLocation != currentDataLocation) {
                SpaceRequirements spaceCheck = storageManager.calculateSpaceRequirements(currentDataLocation,
                        settingsFileDataLocation, activeActivity);
                if (!spaceCheck.hasEnoughSpaceToMigrate()) {
                    showMessage(storageManager.createNotEnoughSpaceErrorMessage(settingsFileDataLocation == DataLocation.INTERNAL, spaceCheck, activeActivity));
                    // Nothing was installed, yet true is returned. The failed mark set above
                    // stays, so the next attempt shows the retry menu.
                    return true;
                }

                // The migration finishes asynchronously and calls doInstallSettingsFile again with
                // skipMigration true.
                attemptToMigrateData(currentDataLocation, settingsFileDataLocation, settingsFile,
                        checkCurrentWorkspaceForConstraints);
                return false;
            }
        }

        // skipMigration is passed as the loader's "migrated" argument.
        if (getSettingsFileLoader().loadSharedPreferencesFromFile(settingsFile, skipMigration,
                defaultWorkspaceDedicated, activeActivity)) {
            if (activeActivity instanceof SettingsListener) {
                ((SettingsListener) activeActivity).onSettingsInstalled(settingsFile);
            }

            // we haven't failed
            storageManager.markSettingsFileAsFailed(null);
        } else {
            if (activeActivity instanceof SettingsListener) {
                ((SettingsListener) activeActivity).onSettingsFailed(settingsFile);
            }
        }
        return true;
    }

    /**
     * Reads data_storage_location from the second serialized object and converts it with
     * DataLocation.getBySettingValue. The string is null when the key is missing or the file
     * cannot be read.
     */
    private DataLocation settingsFileDataLocation(File settingsFile) {
        String storageLocationSettingValue = retrieveValueFromSettingsFile(settingsFile,
                "data_storage_location", true);
        return DataLocation.getBySettingValue(storageLocationSettingValue);
    }

    /**
     * Reads the first map; if isNested is true, it discards that map and searches the second map
     * instead. The matching value is returned as String.valueOf. On any error, it logs, records
     * the error, shows the install-error toast and returns null.
     */
    private String retrieveValueFromSettingsFile(File settingsFile, String keyToRetrieve,
                                                 boolean isNested) {
        String value = null;
        ObjectInputStream input = null;
        FileInputStream fileInput = null;
        try {
            fileInput = new FileInputStream(settingsFile);
            input = SettingsFileLoaderImpl.openSettings(fileInput);
            Map<String, ?> prefEntries = (Map<String, ?>) input.readObject();

            if (isNested) {
                prefEntries = (Map<String, ?>) input.readObject();
            }

            for (Map.Entry<String, ?> entry : prefEntries.entrySet()) {
                Object entryValue = entry.getValue();
                String key = entry.getKey();
                if (key.equals(keyToRetrieve)) {
                    // A key that is present with a null value gives null, the same as a missing
                    // key.
                    value = entryValue != null ? String.valueOf(entryValue) : null;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot read from settings file: " + e.getMessage(), e);
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, activeActivity);
            ToastUtil.showToast(activeActivity,
                    getString(R.string.error_installing_settings_file), Toast.LENGTH_LONG);
        } finally {
            // Null when opening the file or the settings stream failed before input was assigned.
            if (input != null) {
                IOUtils.closeQuietly(input);
            }
            IOUtils.closeQuietly(fileInput);
        }

        return value;
    }

    private void attemptToMigrateData(DataLocation fromDataLocation, final DataLocation settingsFileDataLocation,
                                      final File settingsFile, final boolean checkCurrentWorkspaceForConstraints) {
        // Records the migration attempt in the activity log before the task starts.
        Collect.getInstance()
               .getActivityLogger()
                .logInstanceAction(this, "attemptToMigratingData", "yes");

        // Assigned before showDataMigrationDialog runs so the debug Interrupt button can reach the
        // task.
        settingsImportDataMigrationTask = new DataMigrationTask(new DataMigrationListener() {
            @Override
            public void onDataMigrationComplete() {
                settingsImportDataMigrationTask = null;
                dismissDataMigrationDialog();
                // After the success toast, installation re-enters doInstallSettingsFile with
                // skipMigration true, so the workspace constraint checks run again but the
                // location check does not.
                ToastUtil.showToast(activeActivity, getString(R.string.data_migration_successful_toast), 1);
                // Now try to install the settings file again _without_ migrating the data,
                // because now the data is migrated.
                doInstallSettingsFile(settingsFile,true,
                        checkCurrentWorkspaceForConstraints);
            }

            @Override
            public void onDataMigrationProgress(String progressText) {
                // Progress can arrive when no dialog exists, or with no text; both cases are
                // ignored.
                if (mDataMigrationDialog != null && progressText != null) {
                    // Keep display text on multiple lines for easier readability
                    String newMessage = getString(R.string.data_migration_status_text) + "\n\n" + progressText;
                    mDataMigrationDialog.setMessage(newMessage);
                }
            }

            @Override
            public void onDataMigrationError(DataLocation dataLocation, Throwable t) {
                settingsImportDataMigrationTask = null;
                dismissDataMigrationDialog();

                // show the "failed" screen
                Intent intent = new Intent(activeActivity, DataMigrationActivity.class);
                // Opens the migration failure screen with a flag to close it once rollback
                // finishes.
                intent.putExtra("EXTRA_CLOSE_ACTIVITY_AFTER_ROLLBACK", true);
                // Only a migration to external storage gets the custom title.
                if (settingsFileDataLocation == DataLocation.EXTERNAL) {
                    intent.putExtra("EXTRA_CUSTOM_ACTIVITY_TITLE",
                            getString(R.string.data_migration_title_public));
                }

                activeActivity.startActivity(intent);
            }
        }, fromDataLocation, settingsFileDataLocation);

        // The dialog is shown before execute so progress callbacks have a dialog to update.
        showDataMigrationDialog();
        settingsImportDataMigrationTask.execute();
    }

    /**
     * Resolves resources through the hosting activity, formatting any arguments into the string.
     */
    private String getString(int resId, Object... formatArgs) {
        return this.activeActivity.getString(resId, formatArgs);
    }

    @SuppressWarnings("deprecation")
    private void showDataMigrationDialog() {
        Collect.getInstance().getActivityLogger().logAction(this, "onCreateDialog.PROGRESS_DIALOG",
                "show");

        mDataMigrationDialog = new ProgressDialog(this.activeActivity);
        mDataMigrationDialog.setMessage(getString(R.string.data_migration_status_text));
        mDataMigrationDialog.setIcon(android.R.drawable.ic_dialog_info);
        mDataMigrationDialog.setIndeterminate(true);
        mDataMigrationDialog.setCancelable(false);

        // Debug builds get an Interrupt button that cancels the task with interruption allowed;
        // release builds cannot cancel the non-cancelable dialog.
        if (Utils.isDebugBuildType()) {
            mDataMigrationDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Interrupt",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (settingsImportDataMigrationTask != null) {
                                settingsImportDataMigrationTask.cancel(true);
                            }
                        }
                    }
            );
        }
        mDataMigrationDialog.show();
    }

    private void dismissDataMigrationDialog() {
        if (mDataMigrationDialog != null && mDataMigrationDialog.isShowing()) {
            mDataMigrationDialog.dismiss();
        }
    }

    /**
     * Plain alert with a single OK button. It is used for the not-enough-space error.
     */
    private void showMessage(String message) {
        new AlertDialog.Builder(activeActivity)
                .setPositiveButton(R.string.ok, null)
                .setMessage(message)
                .create()
                .show();
    }

    public SettingsFileLoader getSettingsFileLoader() {
        return this.settingsFileLoader;
    }
}
