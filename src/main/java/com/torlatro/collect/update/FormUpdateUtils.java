/*
 * Finds, schedules, deduplicates and installs downloaded form updates, and reports auto-update
 * settings read from the workspace preferences. Scheduling goes through checkFeatureState under
 * the inherited formUpdateTaskLock. It adds or removes a periodic FormUpdatesCheckThread on the
 * inherited scheduler, and it can arm a one-shot FormUpdatesRescheduleThread; rescheduleFromThread
 * and reschedule restore the hourly default. checkDownloadedUpdates scans the form-updates
 * directory, keeps one file per form id, stores the result with setUpdateList and sends a
 * package-local broadcast. doInstallUpdate then either merges an update into the single matching
 * stored form or copies its files into the forms directory, and afterInstallation runs a disk sync
 * and rescans the updates.
 */
package com.torlatro.collect.update;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.torlatro.collect.android.R;
import com.torlatro.collect.android.utils.AutoSendReceiveSetting;
import com.torlatro.collect.common.exceptions.FormUpdateInstallException;
import com.torlatro.collect.common.listeners.DiskSyncListener;
import com.torlatro.collect.common.listeners.FormUpdateListener;
import com.torlatro.collect.common.update.BaseFormUpdateUtils;
import com.torlatro.collect.common.update.UpdateInfo;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.Utils;
import com.torlatro.commons.json.AttachmentsInfo;
import com.torlatro.commons.utils.FormInfo;
import com.torlatro.commons.utils.FormMeta;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.tasks.DiskSyncTask;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.utilities.WebUtils;

/**
 * Every method is static and works on the scheduler, task and lock fields inherited from
 * BaseFormUpdateUtils.
 */
public final class FormUpdateUtils extends BaseFormUpdateUtils {

    private static final String TAG = "FormUpdateUtils";

    /**
     * Schedules a task to check for updates.
     * 
     * @param formUpdateListener the listener to be notified of the result.
     */
    public static void runOnce(FormUpdateListener formUpdateListener) {
        // Submits a one-off FormUpdatesCheckThread to the shared scheduler; formUpdateTask is not
        // touched, so the periodic schedule is unaffected.
        BaseFormUpdateUtils.scheduler
                .execute(new FormUpdatesCheckThread(formUpdateListener));
    }

    /**
     * Schedules a task to check for updates of a single form.
     * 
     * @param formUpdateListener the listener to be notified of the result.
     * @param formId the ID of the form to be checked.
     */
    public static void runOnceForSpecificForm(
            FormUpdateListener formUpdateListener, String formId) {
        // The same one-off submission as runOnce, with formId passed to the thread's constructor.
        BaseFormUpdateUtils.scheduler
                .execute(new FormUpdatesCheckThread(formUpdateListener, formId));
    }

    /**
     * Schedules the periodic task, if the auto-update feature has been
     * enabled, or removes it if it has been disabled.
     * 
     * @param delayFirstRun if this is <code>true</code>, the scheduled task is
     * removed first, so that it is scheduled again with the given delay.
     * @param initialDelay the first execution delay to be used, in seconds.
     */
    public static void checkFeatureState(boolean delayFirstRun,
            final long initialDelay) {
        // Uses a 3600-second (one hour) interval and no reschedule delay, so a reschedule task
        // that is already armed is left in place.
        checkFeatureState(delayFirstRun, initialDelay, 3600L,
                null);
    }

    /**
     * Schedules the periodic task, if the auto-update feature has been
     * enabled, or removes it if it has been disabled.
     * 
     * @param delayFirstRun if this is <code>true</code>, the scheduled task is
     * removed first, so that it is scheduled again with the given delay.
     * @param initialDelay the first execution delay to be used, in seconds.
     * @param interval the time between checks, in seconds.
     * @param rescheduleDelay if this is a number (not null), the feature will
     * be exclusively scheduled in the specific interval, and a reschedule task
     * will run after the delay given, in seconds. See {@link #reschedule(int)}.
     */
    public static void checkFeatureState(boolean delayFirstRun,
            final long initialDelay, final long interval,
            Long rescheduleDelay) {
        // Holding formUpdateTaskLock makes the disable, enable and reschedule replacement one step
        // with respect to rescheduleFromThread and other callers of this method.
        synchronized (FormUpdateUtils.formUpdateTaskLock) {
            try {
                final boolean autoUpdateConfigured = autoUpdateConfigured();
                if (autoUpdateConfigured) {
                    // With delayFirstRun false, an existing periodic task is kept as is, because
                    // enableFeature only schedules when formUpdateTask is null; the new
                    // initialDelay and interval then have no effect.
                    if (delayFirstRun) {
                        disableFeature();
                    }
                    enableFeature(initialDelay, interval);
                    // For example, enableFasterUpdateChecks passes 600. Any previously armed
                    // reschedule task is cancelled first, so only one stays pending, and a
                    // FormUpdatesRescheduleThread then runs once, 600 seconds later.
                    if (rescheduleDelay != null) {
                        cancelRescheduleThread();
                        formUpdateRescheduleTask = BaseFormUpdateUtils.scheduler
                                .schedule(new FormUpdatesRescheduleThread(),
                                        rescheduleDelay, TimeUnit.SECONDS);
                        Log.w(FormUpdateUtils.TAG,
                                "FormUpdatesRescheduleThread will start in "
                                        + rescheduleDelay + " seconds...");
                    }
                } else {
                    // With neither auto-update preference set, the periodic task is removed
                    // whatever delayFirstRun says.
                    disableFeature();
                }
            } catch (Exception e) {
                // Any failure is logged and shown to the user as a long toast instead of reaching
                // the caller.
                Log.e(FormUpdateUtils.TAG, e.getMessage(), e);
                Collect.broadcastToastMessage(e.getMessage(),
                        Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Schedules the periodic task.
     */
    private static void enableFeature(final long delay, final long interval) {
        // This method never schedules a second task while formUpdateTask is set, so callers must
        // disable first to change the timing.
        if (BaseFormUpdateUtils.formUpdateTask == null) {
            // scheduleWithFixedDelay counts the interval from the end of one run to the start of
            // the next. With an interval of 3600 and a run lasting 20 seconds, runs start about
            // 3620 seconds apart.
            BaseFormUpdateUtils.formUpdateTask = BaseFormUpdateUtils.scheduler
                    .scheduleWithFixedDelay(new FormUpdatesCheckThread(),
                            delay, interval, TimeUnit.SECONDS);
            Log.w(FormUpdateUtils.TAG,
                    "FormUpdatesCheckThread has been scheduled every "
                            + interval + " seconds....");
        }
    }

    /**
     * Reverts the periodic task schedule to the default interval, unless the
     * current thread has been interrupted.
     * 
     * @param delay the first execution delay to be used.
     */
    public static void rescheduleFromThread(int delay) {
        synchronized (FormUpdateUtils.formUpdateTaskLock) {
            // Thread.interrupted() also clears the interrupt flag. An interrupted caller skips the
            // revert entirely.
            if (!Thread.interrupted()) {
                Log.w(FormUpdateUtils.TAG,
                        "Reverting FormUpdatesCheckThread to default schedule: run"
                                + " every 3600 seconds...");
                // delay only sets the first run; the interval goes back to the 3600-second default
                // through reschedule.
                reschedule(delay);
            }
        }

    }

    /**
     * Reschedules the periodic task.
     * 
     * @param delay the first execution delay to be used.
     */
    public static void reschedule(int delay) {
        // Passes delayFirstRun true, so the current periodic task is disabled and scheduled again
        // with the 3600-second interval. No reschedule delay is given, so an armed reschedule task
        // is not cancelled here.
        checkFeatureState(true, delay);
    }

    private static boolean autoUpdateConfigured() {
        SharedPreferences sharedPreferences = Collect
                .getWorkspaceGeneralSettings();
        boolean minimalAutoUpdateEnabled = sharedPreferences.getBoolean(
                "autoupdate_wifi",
                false);
        // Auto-update counts as configured when either the wifi or the mobile network preference
        // is true; both default to false when unset.
        boolean anyAutoUpdateEnabled = sharedPreferences.getBoolean(
                "autoupdate_network", false) || minimalAutoUpdateEnabled;
        return anyAutoUpdateEnabled;
    }

    /**
     * Checks the update files downloaded, populates the update list and sends
     * the broadcast.
     */
    public static synchronized void checkDownloadedUpdates() {
        // Returns without scanning or broadcasting while either disk sync or form download is not
        // allowed to run, so the stored update list stays as it was.
        if (!Collect.isDiskSyncTaskAllowedToRun()
                || !Collect.isDownloadFormsTaskAllowedToRun()) {
            return;
        }

        // The first pass is keyed by form id and keeps one candidate per form. LinkedHashMap keeps
        // first-seen order, and replacing a value under an existing key keeps its position.
        Map<String, FormInfo> map = new LinkedHashMap<String, FormInfo>();
        File[] formsUpdatesFiles = getFormsUpdatesFiles();
        // listFiles yields null when the directory is missing or unreadable; an empty update list
        // is then stored and broadcast.
        if (formsUpdatesFiles != null) {
            for (File updateFile : formsUpdatesFiles) {
                try {
                    FormMeta formMeta = FileUtils.parseXML(updateFile);
                    String formId = formMeta.getId();
                    // A file without a form id cannot be matched to any form, so it and its media
                    // folder are deleted and the file is skipped.
                    if (StringUtils.isBlank(formId)) {
                        FileUtils
                                .purgeMediaPath(FileUtils
                                        .constructMediaPath(updateFile
                                                .getAbsolutePath()));
                        FileUtils.deleteAndReport(updateFile);
                        continue;
                    }
                    // The absolute path is stored in the metadata so that a later replacement can
                    // find and delete this file, and so the second pass can key entries by path.
                    formMeta.put("UpdateFilePath", updateFile.getAbsolutePath());
                    String formSize = null;
                    File attachmentsInfoFile = FileUtils
                            .getAttachmentsInfoFile(updateFile);
                    // formSize holds the raw text of the attachments-info file, or stays null when
                    // no such file exists beside the update.
                    if (attachmentsInfoFile.exists()) {
                        formSize = org.apache.commons.io.FileUtils.readFileToString(
                                attachmentsInfoFile, "UTF-8");
                    }
                    FormInfo formInfo = new FormInfo(formMeta,
                            AttachmentsInfo.constructAttachmentsInfo(formSize));
                    FormInfo listEntry = map.get(formId);
                    // Example: a.xml and b.xml both carry form id "f", and a.xml is stored first.
                    // If isVersionNewerExcludingDatasets(a, b) holds, b replaces it and a's update
                    // is deleted through its recorded UpdateFilePath; otherwise b's update is
                    // deleted. On equal versions the earlier listed file therefore wins.
                    if (listEntry == null) {
                        map.put(formId, formInfo);
                    } else if (FormInfo.isVersionNewerExcludingDatasets(
                            listEntry, formInfo)) {
                        map.put(formId, formInfo);
                        // remove replaced update
                        String filePath = listEntry.getFormMeta().get(
                                "UpdateFilePath");
                        deleteUpdate(new File(filePath));
                    } else {
                        // remove this update since other has a bigger version
                        deleteUpdate(updateFile);
                    }
                } catch (Exception e) {
                    // A parse or read failure deletes the update file and its media folder, so the
                    // same broken file is not processed again on the next scan.
                    Log.e(TAG, e.getMessage(), e);
                    FileUtils.purgeMediaPath(FileUtils
                            .constructMediaPath(updateFile.getAbsolutePath()));
                    FileUtils.deleteAndReport(updateFile);
                    continue;
                }
            }
        }

        Log.w(FormUpdateUtils.TAG, "Notifying about " + map.size() + " updates");
        // now that we removed those with smaller versions, we can repopulate
        // the list using a map that is keyed by the path of the update file
        Map<String, FormInfo> newMap = new LinkedHashMap<String, FormInfo>();
        // Keys the surviving entries by UpdateFilePath in the same order; this map is what
        // setUpdateList stores.
        for (Map.Entry<String, FormInfo> listEntry : map.entrySet()) {
            FormInfo formInfo = listEntry.getValue();
            String filePath = formInfo.getFormMeta().get("UpdateFilePath");
            newMap.put(filePath, formInfo);
        }

        // setUpdateList runs before broadcast, so the stored list has already been replaced when
        // the intent is sent.
        FormUpdateUtils.setUpdateList(newMap);
        FormUpdateUtils.broadcast();
    }

    /**
     * Send the update available broadcast to the receiver, if available.
     */
    public static void broadcast() {
        Context appContext = Collect.getInstance().getApplicationContext();
        // setPackage limits delivery to receivers inside this app's own package.
        Intent intent = new Intent().setPackage(appContext.getPackageName());
        intent.setAction("com.torlatro.android.intent.action.form.UPDATE");
        Collect.getInstance().sendBroadcast(intent);
    }

    /**
     * Checks if the user credentials are still valid.
     * 
     * @return false if the server rejected the credentials, true otherwise.
     */
    static boolean checkAuthentication() {
        Collect collectInstance = Collect.getInstance();
        SharedPreferences sharedPreferences = Collect.getWorkspaceGeneralSettings();
        
        // Check basic form-list-downloading URL capability, using Collect's methods.
        String url = Utils.createClientUrl(sharedPreferences, collectInstance);
        String lastUrl = collectInstance.getString(R.string.default_odk_formlist);
        // The form-list path comes from the formlist_url preference, falling back to the
        // default_odk_formlist string, and is appended to the client base URL.
        String formListUrl = url + sharedPreferences.getString("formlist_url", lastUrl);
        HttpClientContext localContext = collectInstance.getHttpContext();
        CloseableHttpClient httpclient = WebUtils.createHttpClient();
        Log.i(FormUpdateUtils.TAG, "Added credentials secretly for " + url);
        // Credentials are registered only for the host of the form-list URL; username and password
        // are null when unset.
        WebUtils.addCredentials(sharedPreferences.getString(
                "username", null), sharedPreferences.getString(
                "password", null), Uri.parse(formListUrl).getHost());
        // Only HTTP 401 counts as rejected; any other code, such as 403 or 500, yields true.
        return WebUtils.getXmlDocument(formListUrl, localContext,
                httpclient).responseCode != 401;
    }

    /**
     * Installs a specific form update.
     */
    public static void doInstallUpdate(UpdateInfo info)
            throws FormUpdateInstallException {

        File installDir = new File(Collect.getFormsPath());
        String formId = info.getFormId();
        // The update file is looked up by form id. A missing entry, or a file deleted since the
        // scan, aborts before anything is changed.
        File formXmlFile = FormUpdateUtils.getUpdate(formId);
        if (formXmlFile == null || !formXmlFile.exists()) {
            throw new FormUpdateInstallException(
                    "The update does not exist anymore!");
        }
        // The media path and the attachments-info and source-info files are derived from the
        // location of the update XML.
        String formMediaPath = FileUtils.constructMediaPath(formXmlFile
                .getAbsolutePath());
        File attachmentsInfoFile = FileUtils
                .getAttachmentsInfoFile(formXmlFile);
        File sourceInfoFile = FileUtils.getSourceInfoFile(formXmlFile);

        // Matching uses the form id plus the version, or a null version. The count picks the
        // branch: one match merges into the stored form, more than one fails, and none installs
        // fresh.
        List<Uri> matchingForms = FormUpdateUtils.getExistingFormUris(info);
        // In this branch the stored form's XML is not overwritten; only its media folder and its
        // database row are updated.
        if (matchingForms.size() == 1) {
            Uri uri = matchingForms.get(0);
            try {
                String formFilePath = getFormFilePath(uri);
                File existingMediaFolder = new File(
                        FileUtils.constructMediaPath(formFilePath));
                // Media files are moved before the row is updated, so a failure while moving
                // leaves the row unchanged.
                FileUtils.checkMediaPath(existingMediaFolder);
                FileUtils.moveMediaFiles(formMediaPath, existingMediaFolder);

                // Update form info on database
                ContentValues values = new ContentValues();
                // notifyUpdate is always set to 0, so the row update below always runs.
                values.put("notifyUpdate", 0);

                if (attachmentsInfoFile.exists()) {
                    String content = org.apache.commons.io.FileUtils.readFileToString(
                            attachmentsInfoFile, "UTF-8");
                    if (content != null) {
                        values.put("description", content);
                    }
                }

                if (sourceInfoFile.exists()) {
                    String sourceInfoContent = org.apache.commons.io.FileUtils.readFileToString(
                            sourceInfoFile, "UTF-8");
                    // A malformed source-info file is only logged and recorded; the install still
                    // goes on. If sourceInfo is read but retrievalTimestamp is missing, serverInfo
                    // has already been put and is kept.
                    try {
                        JSONObject jsonObject = new JSONObject(sourceInfoContent);
                        values.put("serverInfo",
                                jsonObject.getString("sourceInfo"));
                        values.put("downloadDate",
                                jsonObject.getLong("retrievalTimestamp"));
                    } catch (JSONException e) {
                        SCTOUncaughtExceptionHandler.appendToErrorsTxt(e,
                                Collect.getInstance());
                        Log.e(FormUpdateUtils.TAG, "Cannot install update's source info: " + e.getMessage(), e);
                    }
                }

                if (values.size() > 0 ) {
                    Collect.getInstance().getContentResolver()
                            .update(uri, values, null, null);
                }
            } catch (IOException e) {
                // IOExceptions from reading or moving files are wrapped, and onUpdateInstalled is
                // not reached.
                throw new FormUpdateInstallException("Cannot install update: " + e.getMessage(), e);
            }

        } else if (matchingForms.size() > 1) {
            // More than one stored form with the same id and version is ambiguous, so nothing is
            // installed.
            throw new FormUpdateInstallException(Collect
                    .getInstance().getString(R.string.survey_multiple_forms_error));
        } else {
            // A fresh install keeps the update file's name inside the forms directory.
            File newFormXmlFile = new File(installDir, formXmlFile.getName());
            String newMediaPath = FileUtils.constructMediaPath(newFormXmlFile
                    .getAbsolutePath());
            try {
                File newMediaFolder = new File(newMediaPath);
                FileUtils.checkMediaPath(newMediaFolder);
                // Media is moved first; if that fails, the partly filled new media folder is
                // purged.
                FileUtils.moveMediaFiles(formMediaPath, newMediaFolder);
            } catch (Exception e) {
                FileUtils.purgeMediaPath(newMediaPath);
                throw new FormUpdateInstallException(e.getMessage(), e);
            }

            // The XML is copied, not moved. copyFile reports failure through a non-null message,
            // and the target's existence is checked too. Each later failure deletes, in reverse
            // order, what the earlier steps created.
            String errorMessage = FileUtils.copyFile(formXmlFile,
                    newFormXmlFile);
            if (errorMessage != null || !newFormXmlFile.exists()) {
                FileUtils.purgeMediaPath(newMediaPath);
                throw new FormUpdateInstallException(errorMessage);
            }

            // Stays null when there is no attachments-info file, so the source-info rollback below
            // can pass null to deleteAndReport.
            File newAttachmentsInfoFile = null;
            if (attachmentsInfoFile.exists()) {
                newAttachmentsInfoFile = new File(installDir, attachmentsInfoFile.getName());
                errorMessage = FileUtils.copyFile(attachmentsInfoFile,
                        newAttachmentsInfoFile);
                if (errorMessage != null) {
                    FileUtils.deleteAndReport(newAttachmentsInfoFile);
                    FileUtils.deleteAndReport(newFormXmlFile);
                    FileUtils.purgeMediaPath(newMediaPath);
                    throw new FormUpdateInstallException(errorMessage);
                }
            }

            if (sourceInfoFile.exists()) {
                File newSourceInfoFile = new File(installDir, sourceInfoFile.getName());
                errorMessage = FileUtils.copyFile(sourceInfoFile, newSourceInfoFile);
                if (errorMessage != null) {
                    FileUtils.deleteAndReport(newSourceInfoFile);
                    FileUtils.deleteAndReport(newAttachmentsInfoFile);
                    FileUtils.deleteAndReport(newFormXmlFile);
                    FileUtils.purgeMediaPath(newMediaPath);
                    throw new FormUpdateInstallException(errorMessage);
                }
            }

        }

        // Reached only when the installation succeeded
        FormUpdateUtils.onUpdateInstalled(formXmlFile);
    }

    /**
     * Returns the formFilePath column of the row at uri when the query returns exactly one row. It
     * returns null for no cursor, no row or several rows, and the cursor is closed in finally
     * whenever one was returned.
     */
    private static String getFormFilePath(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = Collect.getInstance().getContentResolver()
                    .query(uri, null, null, null, null);
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                return cursor.getString(cursor.getColumnIndex("formFilePath"));
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static List<Uri> getExistingFormUris(UpdateInfo info) {
        List<Uri> result = new ArrayList<Uri>();

        String formId = info.getFormId();
        String formVersion = info.getFormVersion();
        // select forms with the same id
        String selection = "jrFormId=?";
        String[] selectionArgs = null;
        // An SQL "= NULL" never matches, so a missing version is selected with IS NULL instead of
        // a bound argument. Id "f" with version "3" gives "jrFormId=? AND jrVersion=?" with {"f",
        // "3"}.
        if (formVersion == null) {
            selectionArgs = new String[] { formId };
            // consider forms without a version.
            selection += " AND jrVersion IS NULL";
        } else {
            selectionArgs = new String[] { formId, formVersion };
            // consider a form with a specific version.
            selection += " AND jrVersion=?";
        }

        Cursor cursor = null;
        try {
            cursor = Collect.getInstance().getContentResolver()
                    .query(FormsProviderAPI.CONTENT_URI, null, selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0) {
                // Positions before the first row so that the moveToNext loop visits every row, the
                // first included.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex("_id"));
                    // Each result is CONTENT_URI with the row's _id appended as a path segment.
                    Uri uri = Uri.withAppendedPath(FormsProviderAPI.CONTENT_URI, id);
                    result.add(uri);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    public static void afterInstallation(final Activity activity) {
        // Delegates with no disk-sync listener.
        afterInstallation(activity, null);
    }

    public static void afterInstallation(final Activity activity,
                                         final DiskSyncListener listener) {
        // DiskSyncTask is created and started on the activity's UI thread, with the optional
        // listener attached before execute.
        Runnable command = new Runnable() {
            public void run() {
                DiskSyncTask task = new DiskSyncTask(activity);
                task.setDiskSyncListener(listener);
                task.execute((Void[]) null);
            }
        };

        // runOnUiThread runs the command at once when already on the UI thread and posts it
        // otherwise. checkDownloadedUpdates then rescans on the calling thread; nothing here waits
        // for the sync task's result.
        activity.runOnUiThread(command);
        FormUpdateUtils.checkDownloadedUpdates();
    }

    /**
     * Searches for saved versions of a form, parses the version numbers and
     * returns only the Uri of the one with the biggest version. If more than
     * one were found, only one of those will be returned.
     * 
     * @return the Uri of the version of the form with the biggest version, if
     * available
     */
    public static Uri getBiggestVersionUri(String formId) {
        String[] projection = null;
        String selection = "jrFormId=?";
        String[] selectionArgs = new String[] { formId };
        String sortOrder = null;
        Uri result = null;
        Cursor cursor = null;
        FormInfo biggestFormInfo = null;

        try {
            // A null projection returns all columns of every stored version of formId.
            cursor = Collect.getInstance().getContentResolver()
                    .query(FormsProviderAPI.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    String formVersion = cursor.getString(cursor.getColumnIndex("jrVersion"));
                    String description = cursor.getString(cursor.getColumnIndex("description"));
                    FormInfo formInfo = new FormInfo(formId, formVersion, AttachmentsInfo.constructAttachmentsInfo(description));
                    // A row replaces the current best only when isVersionNewer(best, candidate)
                    // holds, so among equal versions the first row returned wins. This uses
                    // isVersionNewer, not the dataset-excluding variant used in
                    // checkDownloadedUpdates. With no rows, null is returned.
                    if (biggestFormInfo == null || FormInfo.isVersionNewer(biggestFormInfo, formInfo)) {
                        biggestFormInfo = formInfo;
                        String id = cursor.getString(cursor.getColumnIndex("_id"));
                        result = Uri.withAppendedPath(FormsProviderAPI.CONTENT_URI, id);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    public static boolean isInterfaceSuitable(NetworkInfo networkInfo) {
        // No active network means no update.
        if (networkInfo == null) {
            return false;
        }

        SharedPreferences sharedPreferences = Collect
                .getWorkspaceGeneralSettings();
        boolean wifiAutoUpdateEnabled = sharedPreferences.getBoolean(
                "autoupdate_wifi",
                false);
        boolean mobileNetworkAutoUpdateEnabled = sharedPreferences.getBoolean(
                "autoupdate_network",
                false);

        // Example: on a TYPE_WIFI connection with only autoupdate_network set, both flags are
        // false and the result is false. Other connection types, such as Ethernet, never qualify.
        boolean readyToUpdateOnWifi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI && wifiAutoUpdateEnabled;
        boolean readyToUpdateOnNetwork = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && mobileNetworkAutoUpdateEnabled;

        if (readyToUpdateOnWifi || readyToUpdateOnNetwork) {
            return true;
        } else {
            return false;
        }
    }

    public static File[] getFormsUpdatesFiles() {
        File directory = new File(Collect.getFormUpdatesPath());
        // Accepts regular files whose names end in .xml in any letter case; subdirectories and
        // other files are skipped. The result is null when the directory is missing.
        File[] files = directory.listFiles(new FileFilter() {

            public boolean accept(File pathname) {
                return pathname.isFile()
                        && pathname.getName().toLowerCase().endsWith(".xml");
            }
        });
        return files;
    }

    /**
     * Gets the current form update setting.
     */
    public static AutoSendReceiveSetting getFormUpdateSetting() {
        SharedPreferences sharedPreferences = Collect
                .getWorkspaceGeneralSettings();
        boolean minimalAutoUpdateEnabled = sharedPreferences.getBoolean(
                "autoupdate_wifi",
                false);
        boolean anyAutoUpdateEnabled = sharedPreferences.getBoolean(
                "autoupdate_network",
                false);

        // Maps the two preferences: autoupdate_wifi alone gives VIA_WIFI, autoupdate_network alone
        // gives VIA_DATA, both give BOTH, and neither gives NONE.
        if (minimalAutoUpdateEnabled && !anyAutoUpdateEnabled) {
            return AutoSendReceiveSetting.VIA_WIFI;
        } else if (!minimalAutoUpdateEnabled && anyAutoUpdateEnabled) {
            return AutoSendReceiveSetting.VIA_DATA;
        } else if (minimalAutoUpdateEnabled && anyAutoUpdateEnabled) {
            return AutoSendReceiveSetting.BOTH;
        } else {
            return AutoSendReceiveSetting.NONE;
        }
    }
    
    public static boolean isAutoDownloadOnDemandEnabled() {
        SharedPreferences sharedPreferences = Collect.getWorkspaceGeneralSettings();
        // The on-demand preference must be set and the active network must pass
        // isInterfaceSuitable; a missing ConnectivityManager yields false.
        if (!sharedPreferences.getBoolean("autodownload_on_demand", false)) {
            return false;
        }
        
        ConnectivityManager connectivityManager = (ConnectivityManager) Collect.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null ? FormUpdateUtils.isInterfaceSuitable(connectivityManager.getActiveNetworkInfo()) : false;
    }
      
    public static boolean isAutoInstallUpdatesEnabled() {
        // Reads autoinstall_updates, defaulting to false.
        return Collect.getWorkspaceGeneralSettings().getBoolean("autoinstall_updates", false);
    }

    /**
     * Enables faster and more frequent update checks for 10 minutes.
     */
    public static void enableFasterUpdateChecks() {
        // an initial delay of one minute, an interval of 30 seconds, and 
        // 10 minutes when this will be reverted to the default settings
        checkFeatureState(true, 60, 30, 60L * 10);
        // The call above disables and re-enables the check with a 60-second first run and a
        // 30-second interval, and arms a reschedule 600 seconds out. If no auto-update preference
        // is set, it only disables the task, yet this message is still logged.
        Log.w(TAG, "Enabled faster update checks for the next 10 minutes...");
    }
    
}
