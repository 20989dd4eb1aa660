/*
 * Checks the installed forms against the server and downloads any newer versions. run calls
 * runInternally, which checks the credentials notification, connectivity, the network interface
 * (scheduled runs only), whether disk sync may run and authentication. It then reads the forms
 * provider and posts a DownloadFormListTask to the main looper with this object as its listener.
 * formListDownloadingComplete compares the server versions with installedForms and posts a
 * DownloadFormsTask for the forms to fetch, and formsDownloadingComplete gathers its errors. Both
 * end in onFinish, which notifies the listener, syncs the collected datasets and reports errors.
 */
package com.torlatro.collect.update;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.torlatro.collect.android.R;
import com.torlatro.collect.android.task.DatasetsSyncTask;
import com.torlatro.collect.android.task.UpdateCasesTask;
import com.torlatro.collect.common.listeners.FormDownloaderListener;
import com.torlatro.collect.common.listeners.FormListDownloaderListener;
import com.torlatro.collect.common.listeners.FormUpdateListener;
import com.torlatro.collect.common.logic.FormDetails;
import com.torlatro.collect.common.logic.FormsAndGroupsDetails;
import com.torlatro.collect.util.NotificationUtils;
import com.torlatro.commons.datasets.json.DatasetInfo;
import com.torlatro.commons.json.AttachmentsInfo;
import com.torlatro.commons.utils.FormInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.preferences.AdminPreferencesActivity;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.tasks.DownloadFormListTask;
import org.raltalor.collect.android.tasks.DownloadFormsTask;

public class FormUpdatesCheckThread implements Runnable, FormListDownloaderListener,
        FormDownloaderListener {

    public static final String t = "FormUpdatesCheckThread";

    /**
     * Null means a scheduled run: toasts and completion callbacks are skipped, and the network
     * interface check applies.
     */
    private final FormUpdateListener formUpdateListener;
    /**
     * When non-null, only rows with this form ID are tracked and no cases update is posted.
     */
    private final String specificFormID;

    /**
     * Filled by runInternally and read by formListDownloadingComplete, so the list callback
     * depends on runInternally having rebuilt it first.
     */
    private Map<String, FormInfo> installedForms;
    /**
     * Collects dataset IDs from both the local forms and the server listing; onFinish hands them
     * to DatasetsSyncTask when any are present.
     */
    private Set<String> datasetsToSync = new HashSet<>();

    // Scheduled check without a listener
    public FormUpdatesCheckThread() {
        this(null, null);
    }

    public FormUpdatesCheckThread(FormUpdateListener formUpdateListener) {
        this(formUpdateListener, null);
    }

    public FormUpdatesCheckThread(FormUpdateListener formUpdateListener, String specificFormID) {
        this.formUpdateListener = formUpdateListener;
        this.specificFormID = specificFormID;
    }

    @Override
    public void run() {
        Log.w(t, "Fired thread...");
        try {
            // runInternally returns true only after posting the form list download; completion is
            // then reported by the callbacks, so the listener is notified here only on an early
            // exit. An exception is logged and the listener is not notified.
            if (!runInternally()) {
                if (formUpdateListener != null) {
                    formUpdateListener.onFormUpdateCheckComplete();
                }
            }
        } catch (Exception e) {
            Log.e(t, e.getMessage(), e);
        }
    }

    /**
     * Synchronized on the instance, so two runs of the same object cannot rebuild installedForms
     * at the same time. Each early exit returns false.
     */
    protected synchronized boolean runInternally() {
        // Called before any early return, so it runs even when the check is then aborted.
        FormUpdateUtils.checkDownloadedUpdates();

        if (NotificationUtils.isWrongCredentialsNotificationShown()) {
            // Don't keep polling if there are authorization issues...
            Log.w(t, "Cannot check for updates while in a wrong-credentials state. Aborting.");
            if (formUpdateListener != null) {
                // The toast and notification are shown only for interactive runs; scheduled runs
                // just stop.
                Collect.broadcastToastMessage(Collect.getInstance().
                        getString(R.string.form_updates_completed_with_errors),
                        Toast.LENGTH_LONG);

                NotificationUtils.notifyAboutWrongCredentials();
            }

            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager)
                Collect.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which the next check
        // treats as offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            Log.i(t, "No Internet connection to check for form updates.");
            return false;
        }

        // User-triggered checks skip the interface check and run on any connected network.
        if (formUpdateListener == null) {
            // This is a scheduled update...
            if (!FormUpdateUtils.isInterfaceSuitable(networkInfo)) {
                Log.i(t, "Auto-update is disabled.");
                return false;
            }
        }

        // The cases update is posted separately and is not cancelled by any later false return in
        // this method.
        if (specificFormID == null &&
                Collect.getWorkspaceAdminSettings().getBoolean(AdminPreferencesActivity.KEY_MANAGE_CASES, false) &&
                Collect.isUpdateCasesTaskAllowedToRun()) {
            // Only schedule a cases update if that task is allowed to run
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    new UpdateCasesTask(null).execute();
                }
            });
        }

        // Checked after the cases update is posted, so a blocked disk sync does not stop the cases
        // update.
        if (!Collect.isDiskSyncTaskAllowedToRun()) {
            return false;
        }

        Log.w(t, "Started checking for new updates...");

        // Unlike the earlier credentials branch, this failure shows the notification for scheduled
        // runs too.
        if (!FormUpdateUtils.checkAuthentication()) {
            // before doing anything, check whether we can authenticate...
            NotificationUtils.notifyAboutWrongCredentials();
            return false;
        }

        installedForms = new HashMap<>();

        Cursor c = null;
        try {
            // Every form row is queried; filtering by specificFormID happens inside the loop.
            c = Collect.getInstance()
                    .getContentResolver()
                    .query(FormsProviderAPI.CONTENT_URI, null,
                            null, null, null);
            // An empty result returns false, so run reports completion directly.
            if (c == null || c.getCount() <= 0) {
                Log.i(t, "No forms to update.");
                return false;
            }

            // Resets the cursor to before the first row, so the moveToNext loop visits every row.
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                final String formId = c.getString(
                        c.getColumnIndex(FormsProviderAPI.FormsColumns.JR_FORM_ID));
                String version = c.getString(
                        c.getColumnIndex(FormsProviderAPI.FormsColumns.JR_VERSION));

                // The DESCRIPTION column carries the attachments JSON, which
                // constructAttachmentsInfo parses.
                String metaAttachmentsJson = c.getString(c.getColumnIndex(FormsProviderAPI.FormsColumns.DESCRIPTION));

                if (specificFormID != null && !specificFormID.equals(formId)) {
                    // If a specific form ID is requested, only track that.
                    continue;
                }

                FormInfo formInfo = new FormInfo(formId, version,
                        AttachmentsInfo.constructAttachmentsInfo(metaAttachmentsJson));

                AttachmentsInfo attsInfo = formInfo.getAttachmentsInfo();
                if (attsInfo != null) {
                    // Datasets are collected from every tracked row, including older rows of the
                    // same form, before the newest version is chosen.
                    Set<DatasetInfo> datasets = attsInfo.getDatasets();
                    if (datasets != null) {
                        for (DatasetInfo dataset : datasets) {
                            datasetsToSync.add(dataset.getId());
                        }
                    }
                }

                // Several rows can share a form ID; the map keeps whichever one isVersionNewer
                // ranks above the stored one. For example, if the first row has version 1 and a
                // later row has version 2, and 2 ranks newer, the version 2 row replaces the
                // stored one.
                FormInfo queryForm = installedForms.get(formId);
                if (queryForm == null) {
                    installedForms.put(formId, formInfo);
                } else if (FormInfo.isVersionNewer(queryForm, formInfo)) {
                    // keep the latest one
                    installedForms.put(formId, formInfo);
                }
            }

            Log.i(t, "Checking for updates... " + installedForms.keySet());

            final String[] idsToCheck = installedForms.keySet().toArray(new String[installedForms.size()]);

            // The list task is created and executed on the main looper, and it calls back
            // formListDownloadingComplete on this object.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    DownloadFormListTask formList = new DownloadFormListTask(true);
                    formList.setDownloaderListener(FormUpdatesCheckThread.this);
                    formList.execute(idsToCheck);
                }
            };

            mainHandler.post(myRunnable);

            // True tells run that completion will be reported by the download callbacks.
            return true;
        } finally {
            // The finally block also closes the cursor on the empty-result return above.
            if (c != null) {
                c.close();
            }
        }
    }


    @Override
    public void formListDownloadingComplete(FormsAndGroupsDetails formsAndGroups) {
        // If disk sync has become disallowed, the method returns without onFinish, so the listener
        // gets no completion callback.
        if (!Collect.isDiskSyncTaskAllowedToRun()) {
            return;
        }

        final HashMap<String, FormDetails> result = formsAndGroups.formsDetails;
        // The task reports failures through sentinel keys in the same map; the auth error takes
        // precedence over a general error message.
        if (result.containsKey(DownloadFormListTask.DL_AUTH_REQUIRED)) {
            onFinishWithAuthError();
            Log.i(t, "The supplied credentials didn't work!");
        } else if (result.containsKey(DownloadFormListTask.DL_ERROR_MSG)) {
            String dlErrorMessage = result.get(DownloadFormListTask.DL_ERROR_MSG).errorStr;
            onFinish(Collections.singletonList(dlErrorMessage));
            Log.e(t, dlErrorMessage);
        } else {
            List<FormDetails> updates = new ArrayList<>();
            for (FormDetails formDetails : result.values()) {
                String formID = formDetails.formID;
                FormInfo installedForm = installedForms.get(formID);
                // The server may list forms that are not installed; those are skipped.
                if (!installedForms.containsKey(formID)) {
                    continue;
                }

                // The server's attachments info is built from its dataset, file,
                // enumerator-dataset and publishing-link fields.
                AttachmentsInfo attsInfo =
                        AttachmentsInfo.constructAttachmentsInfo(
                                formDetails.datasetsInfoJson,
                                formDetails.filesInfoJson,
                                formDetails.enumeratorsDatasetId,
                                formDetails.publishingLinksJson);
                FormInfo serverForm = new FormInfo(formID, formDetails.formVersion, attsInfo);
                // Server datasets are added whether or not the form is newer, so datasets are
                // synced for every installed form the server lists.
                SortedSet<DatasetInfo> datasets = attsInfo.getDatasets();
                if (datasets != null && !datasets.isEmpty()) {
                    for (DatasetInfo dataset : datasets) {
                        datasetsToSync.add(dataset.getId());
                    }
                }

                if (FormInfo.isVersionNewer(installedForm, serverForm)) {
                    Log.w(t, "A newer version for " + formID + " is available on the server (" +
                            serverForm + ")!");

                    // Check if the difference is only datasets reference
                    FormInfo fakeInstalledForm = new FormInfo(installedForm.getFormMeta(), null);
                    FormInfo fakeServerForm = new FormInfo(serverForm.getFormMeta(), null);

                    if (FormInfo.isVersionNewer(fakeInstalledForm, fakeServerForm)) {
                        formDetails.setNotifyUpdateFlag(1);
                    } else {
                        formDetails.setNotifyUpdateFlag(2);
                    }

                    // True when the server form is newer only because of its datasets.
                    formDetails.setContainsOnlyDatasetUpdates(
                            !FormInfo.isVersionNewerExcludingDatasets(installedForm, serverForm));

                    // An update already downloaded is fetched again only if the server version
                    // ranks newer than the downloaded one.
                    if (!FormUpdateUtils.containsUpdate(formID)) {
                        Log.w(t, "We haven't downloaded that update before (" + serverForm + "), let's do it now.");
                        updates.add(formDetails);
                    } else {
                        FormInfo downloadedForm = FormUpdateUtils.getDownloadedFormInfo(formID);
                        if (FormInfo.isVersionNewer(downloadedForm, serverForm)) {
                            Log.w(t, "We have already downloaded an update for " + formID + " (" +
                                    downloadedForm + "), but the one on the server is newer: " +
                                    serverForm + "!");
                            // we need the latest one
                            updates.add(formDetails);
                        } else {
                            Log.w(t, "We already have downloaded an update with version: " +
                                    downloadedForm);
                        }
                    }
                }
            }

            if (updates.size() > 0) {
                Log.w(t, "Downloading " + updates.size() + " form updates.");

                Handler mainHandler = new Handler(Looper.getMainLooper());
                // Both auto-install arguments take the same preference value, and this object
                // receives formsDownloadingComplete and progressUpdate.
                mainHandler.post(() -> {
                    boolean autoInstallUpdatesEnabled = FormUpdateUtils.isAutoInstallUpdatesEnabled();
                    DownloadFormsTask downloadFormsTask =
                            new DownloadFormsTask(autoInstallUpdatesEnabled, autoInstallUpdatesEnabled, false);
                    downloadFormsTask.getBase().setDownloaderListener(this);
                    downloadFormsTask.execute(updates.toArray(new FormDetails[updates.size()]));
                });

            } else {
                // With no updates, onFinish(null) still shows the completion toast and starts the
                // dataset sync.
                onFinish(null);
            }
        }
    }

    protected void onFinishWithAuthError() {
        if (formUpdateListener != null) {
            Collect.broadcastToastMessage(Collect.getInstance().
                    getString(R.string.form_updates_completed_with_errors),
                    Toast.LENGTH_LONG);

            formUpdateListener.onFormUpdateCheckComplete();
        }

        // Runs for scheduled and interactive checks; this path does not start a dataset sync.
        Collect.updateQueueAuthError(null);
    }

    protected void onFinish(List<String> errors) {
        if (formUpdateListener != null) {
            // Only the first error appears in the toast; the full list goes to
            // updateSendReceiveErrors.
            if (errors != null && !errors.isEmpty()) {
                Collect.broadcastToastMessage(Collect.getInstance().
                                getString(R.string.form_updates_error,
                                        errors.get(0)),
                        Toast.LENGTH_LONG);
            } else {
                Collect.broadcastToastMessage(Collect.getInstance().
                        getString(R.string.form_updates_completed), Toast.LENGTH_LONG);
            }

            formUpdateListener.onFormUpdateCheckComplete();
        }

        // Datasets are synced after every list or download outcome except an auth error.
        if (!datasetsToSync.isEmpty()) {
            new DatasetsSyncTask(datasetsToSync).execute();
        }

        Collect.updateSendReceiveErrors(errors);
    }

    @Override
    public void formsDownloadingComplete(HashMap<FormDetails, String> result) {
        Log.w(t, "----- Forms Downloading Complete -----");
        // Rerun after the downloads finish so the just-downloaded updates are taken into account.
        FormUpdateUtils.checkDownloadedUpdates();

        final ArrayList<String> errors = new ArrayList<>();
        for (Map.Entry<FormDetails, String> entry : result.entrySet()) {
            String resultMsg = entry.getValue();
            // Any message other than the success message counts as an error. For example, with
            // three forms where one fails, errors holds one message and the toast shows it.
            if (!DownloadFormsTask.getSuccessMessage().equals(resultMsg)) {
                errors.add(resultMsg);
            }
        }

        onFinish(errors);
    }

    @Override
    public void progressUpdate(String file, int progress, int total) {
        // Progress goes to the listener only for interactive runs and is always logged.
        if (formUpdateListener != null) {
            formUpdateListener.onFormUpdateCheckProgress(Collect.getInstance()
                    .getString(R.string.fetching_file, file, String.valueOf(progress),
                            String.valueOf(total)));
        }

        Log.i(t, Collect.getInstance()
                .getString(R.string.fetching_file, file, String.valueOf(progress),
                        String.valueOf(total)));
    }
}
