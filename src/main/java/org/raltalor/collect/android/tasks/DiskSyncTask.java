package org.raltalor.collect.android.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.torlatro.collect.common.listeners.DiskSyncListener;
import com.torlatro.collect.common.utils.BaseFileUtils;
import com.torlatro.commons.utils.FormMeta;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.FormsProviderAPI;

/**
 * Brings the forms database in line with the forms folder: rows of deleted files are removed and
 * each new form file (BaseFileUtils.VALID_FILENAME) is read and added.
 */
public class DiskSyncTask extends AsyncTask<Void, String, String> {

    private final ContentResolver contentResolver;
    private DiskSyncListener diskSyncListener;
    private String statusMessage = "";

    public DiskSyncTask(Context context) {
        contentResolver = context.getContentResolver();
    }

    public void setDiskSyncListener(DiskSyncListener diskSyncListener) {
        this.diskSyncListener = diskSyncListener;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    protected String doInBackground(Void... params) {
        Set<String> knownPaths = new HashSet<>();
        try (Cursor cursor = contentResolver.query(FormsProviderAPI.CONTENT_URI,
                new String[]{FormsProviderAPI.FormsColumns.FORM_FILE_PATH}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (new File(path).exists()) {
                    knownPaths.add(path);
                } else {
                    contentResolver.delete(FormsProviderAPI.CONTENT_URI, FormsProviderAPI.FormsColumns.FORM_FILE_PATH + "=?", new String[]{path});
                }
            }
        }

        int added = 0;
        StringBuilder errors = new StringBuilder();
        File[] files = new File(Collect.getFormsPath()).listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (!file.isFile() || !file.getName().matches(BaseFileUtils.VALID_FILENAME) || knownPaths.contains(file.getAbsolutePath())) {
                continue;
            }
            try {
                FormMeta meta = BaseFileUtils.parseXML(file);
                ContentValues values = formValues(file, meta.getTitle() != null ? meta.getTitle() : file.getName(), meta.getId(), meta.getVersion());
                values.put("submissionUri", meta.getSubmissionUri());
                values.put("base64RsaPublicKey", meta.getBase64RsaPubliKey());
                contentResolver.insert(FormsProviderAPI.CONTENT_URI, values);
                added++;
            } catch (Exception e) {
                errors.append(file.getName()).append(": ").append(e.getMessage()).append('\n');
            }
        }
        return added + " forms added." + (errors.length() > 0 ? "\n" + errors.toString().trim() : "");
    }

    /**
     * The forms table row of a form file under the given name, form id and version: its paths, its
     * md5 hash and the form definition cache file named after that hash.
     */
    static ContentValues formValues(File formFile, String displayName, String formId, String formVersion) {
        String md5Hash = BaseFileUtils.getMd5Hash(formFile);
        ContentValues values = new ContentValues();
        values.put(FormsProviderAPI.FormsColumns.DISPLAY_NAME, displayName);
        values.put(FormsProviderAPI.FormsColumns.DISPLAY_SUBTEXT, "");
        values.put(FormsProviderAPI.FormsColumns.JR_FORM_ID, formId);
        values.put(FormsProviderAPI.FormsColumns.JR_VERSION, formVersion);
        values.put(FormsProviderAPI.FormsColumns.FORM_FILE_PATH, formFile.getAbsolutePath());
        values.put("formMediaPath", BaseFileUtils.constructMediaPath(formFile.getAbsolutePath()));
        values.put("jrcacheFilePath", new File(Collect.getCachePath(), md5Hash + ".formdef").getAbsolutePath());
        values.put("md5Hash", md5Hash);
        return values;
    }

    @Override
    protected void onPostExecute(String result) {
        statusMessage = result;
        if (diskSyncListener != null) {
            diskSyncListener.SyncComplete(result);
        }
    }
}
