package org.raltalor.collect.android.tasks;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.torlatro.collect.common.listeners.DeleteInstancesListener;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.InstanceProviderAPI;

/**
 * Deletes the saved forms with the given ids: each one's row, then its folder in the instances
 * folder with the files it holds. The count is of the rows deleted.
 */
public class DeleteInstancesTask extends AsyncTask<Long, Void, Integer> {

    private ContentResolver contentResolver;
    private DeleteInstancesListener deleteListener;
    private int deleteCount = 0;

    @Override
    protected Integer doInBackground(Long... ids) {
        int deleted = 0;
        for (Long id : ids) {
            Uri instanceUri = ContentUris.withAppendedId(InstanceProviderAPI.CONTENT_URI, id);
            String instancePath = null;
            try (Cursor c = contentResolver.query(instanceUri, new String[]{"instanceFilePath"}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    instancePath = c.getString(0);
                }
            }
            if (contentResolver.delete(instanceUri, null, null) > 0) {
                deleted++;
                File folder = instancePath != null ? new File(instancePath).getParentFile() : null;
                if (folder != null && new File(Collect.getInstancesPath()).equals(folder.getParentFile())) {
                    FileUtils.deleteQuietly(folder);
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

    public void setDeleteListener(DeleteInstancesListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public int getDeleteCount() {
        return deleteCount;
    }
}
