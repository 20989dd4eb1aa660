/*
 * Keeps a process-wide map of downloaded form updates, keyed by update file path, and looks
 * entries up by form id. It also owns a shared scheduler and two scheduled-task handles that the
 * cancel methods stop and clear. Every lookup goes through getUpdateList, which creates an empty
 * map on first use, and scans the values for the first entry whose form meta id equals the
 * requested id. If two entries share an id, the map's iteration order decides which one is
 * returned. Removing an installed update deletes its file, its attachments info file and its media
 * path.
 */
package com.torlatro.collect.common.update;

import android.util.Log;

import com.torlatro.collect.common.utils.BaseFileUtils;
import com.torlatro.commons.utils.FormInfo;
import com.torlatro.commons.utils.FormMeta;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public class BaseFormUpdateUtils {

    public static final String FORM_UPDATE_ACTION = "com.torlatro.android.intent.action.form.UPDATE";
    public static final String UPDATE_FILE_PATH = "UpdateFilePath";

    protected static final String t = "FormUpdateUtils";
    /**
     * 3600 seconds is one hour.
     */
    public static final int DELAY_IN_SECONDS = 3600;

    /**
     * A single-thread scheduler, so tasks submitted to it never run at the same time as each
     * other.
     */
    protected static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    protected static ScheduledFuture<?> formUpdateTask;
    protected static ScheduledFuture<?> formUpdateRescheduleTask;

    // Downloaded form updates, keyed by the path of the update file
    protected static Map<String, FormInfo> updateList;

    protected static final Object formUpdateTaskLock = new Object();

    /**
     * Creates the map lazily, so callers get null only if setUpdateList was given null.
     */
    public static Map<String, FormInfo> getUpdateList() {
        if (updateList == null) {
            updateList = new HashMap<>();
        }
        return updateList;
    }

    public static UpdateInfo getUpdateInfo(String formId) {
        Collection<FormInfo> updateFiles = getUpdateList().values();

        for (FormInfo formInfo : updateFiles) {
            FormMeta formMeta = formInfo.getFormMeta();

            // formId must not be null, and an entry whose meta has a null id is skipped.
            if (formMeta.getId() != null && formId.equals(formMeta.getId())) {
                // Only the id and the version of the matched meta are carried over.
                return new UpdateInfo(formId, formMeta.getVersion());
            }
        }

        return null;
    }

    public static boolean containsUpdate(String formId) {
        return getUpdateInfo(formId) != null;
    }

    public static FormInfo getDownloadedFormInfo(String formId) {
        Collection<FormInfo> updateFiles = getUpdateList().values();

        for (FormInfo formInfo : updateFiles) {
            FormMeta formMeta = formInfo.getFormMeta();

            if (formMeta.getId() != null && formId.equals(formMeta.getId())) {
                return formInfo;
            }
        }

        return null;
    }

    /**
     * Returns the map key as a File, so a key of "/x/a.xml" gives a File for that path.
     */
    public static File getUpdate(String formId) {
        Map<String, FormInfo> updates = getUpdateList();

        for (Map.Entry<String, FormInfo> updateEntry : updates.entrySet()) {
            FormInfo formInfo = updateEntry.getValue();
            FormMeta formMeta = formInfo.getFormMeta();

            if (formMeta.getId() != null && formId.equals(formMeta.getId())) {
                return new File(updateEntry.getKey());
            }
        }

        return null;
    }

    protected static void disableFeature() {
        if (formUpdateTask != null) {
            // With false, a check that is already running is allowed to finish; nulling the field
            // turns later calls into no-ops.
            formUpdateTask.cancel(false);
            formUpdateTask = null;
            Log.w(t, "FormUpdatesCheckThread has been cancelled!");
        }
        cancelRescheduleThread();
    }

    protected static void cancelRescheduleThread() {
        if (formUpdateRescheduleTask != null) {
            // With true, a reschedule task that is already running is interrupted.
            formUpdateRescheduleTask.cancel(true);
            formUpdateRescheduleTask = null;
            Log.w(t, "FormUpdatesRescheduleThread has been cancelled!");
        }
    }

    protected static void onUpdateInstalled(File updateFile) {
        deleteUpdate(updateFile);
    }

    protected static void deleteUpdate(File file) {
        BaseFileUtils.deleteAndReport(file);
        BaseFileUtils.deleteAndReport(BaseFileUtils.getAttachmentsInfoFile(file));
        // The media path is built from the update file's absolute path.
        BaseFileUtils.purgeMediaPath(BaseFileUtils.constructMediaPath(file.getAbsolutePath()));
    }

    protected static void setUpdateList(Map<String, FormInfo> updateList) {
        BaseFormUpdateUtils.updateList = updateList;
    }
}
