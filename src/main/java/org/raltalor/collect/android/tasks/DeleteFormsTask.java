package org.raltalor.collect.android.tasks;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.torlatro.collect.common.listeners.DeleteFormsListener;
import com.torlatro.collect.common.utils.BaseFileUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.raltalor.collect.android.provider.FormsProviderAPI;

/**
 * Deletes the blank forms with the given ids: each one's row, then its form file with the
 * attachments and source info beside it, its media folder and its cached form definition, so that
 * no disk sync brings it back. The count is of the rows deleted.
 */
public class DeleteFormsTask extends AsyncTask<Long, Void, Integer> {

    private ContentResolver contentResolver;
    private DeleteFormsListener deleteListener;
    private int deleteCount = 0;

    @Override
    protected Integer doInBackground(Long... ids) {
        int deleted = 0;
        for (Long id : ids) {
            Uri formUri = ContentUris.withAppendedId(FormsProviderAPI.CONTENT_URI, id);
            String[] paths = null;
            try (Cursor c = contentResolver.query(formUri, new String[]{FormsProviderAPI.FormsColumns.FORM_FILE_PATH,
                    "formMediaPath", "jrcacheFilePath"}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    paths = new String[]{c.getString(0), c.getString(1), c.getString(2)};
                }
            }
            if (contentResolver.delete(formUri, null, null) > 0) {
                deleted++;
                if (paths != null) {
                    File formFile = new File(paths[0]);
                    FileUtils.deleteQuietly(formFile);
                    FileUtils.deleteQuietly(BaseFileUtils.getAttachmentsInfoFile(formFile));
                    FileUtils.deleteQuietly(BaseFileUtils.getSourceInfoFile(formFile));
                    FileUtils.deleteQuietly(new File(paths[1]));
                    FileUtils.deleteQuietly(new File(paths[2]));
                }
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Integer deleted) {
        deleteCount = deleted;
        if (deleteListener != null) {
            deleteListener.deleteComplete(deleted);
        }
    }

    public void setContentResolver(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    public void setDeleteListener(DeleteFormsListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public int getDeleteCount() {
        return deleteCount;
    }
}
