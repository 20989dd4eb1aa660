/*
 * Instance provider variant that serves a separate backup copy of the instances database under its
 * own authority. The constructor replaces the uri matcher. createDbHelper opens instancesBackup.db
 * in the metadata backup location. Before a delete, each matched row's instance folder name is
 * used to remove the folder of the same name under the instances backup root.
 */
package com.torlatro.collect.android.provider;

import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.torlatro.collect.common.database.BaseODKSQLiteOpenHelper;
import com.torlatro.collect.util.BackupUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.raltalor.collect.android.provider.InstanceDatabaseHelper;
import org.raltalor.collect.android.provider.InstanceProvider;

public class SCTOInstanceBackupProvider extends InstanceProvider {

    public static final String DATABASE_NAME = "instancesBackup.db";

    public SCTOInstanceBackupProvider() {
        // Code 1 is the whole instances table and code 2 is one row, chosen by the numeric id that
        // ends the uri.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(SCTOInstanceBackupProviderAPI.AUTHORITY, "instances", 1);
        sUriMatcher.addURI(SCTOInstanceBackupProviderAPI.AUTHORITY, "instances/#", 2);
    }

    /**
     * Opens the instances database kept in the metadata backup location
     * instead of the regular one.
     */
    @Override
    protected BaseODKSQLiteOpenHelper createDbHelper() {
        try {
            File databaseFolder = BackupUtils.getMetadataBackupLocation(getContext().getFilesDir());
            return new InstanceDatabaseHelper(databaseFolder.getAbsolutePath(), DATABASE_NAME);
        } catch (Throwable e) {
            // Any failure, checked or not, is rethrown unchecked because the method declares no
            // exceptions.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    protected Uri getContentUri() {
        return SCTOInstanceBackupProviderAPI.CONTENT_URI;
    }

    @Override
    protected void preDeleteOperations(Uri uri, String where, String[] whereArgs) {
        Cursor cursor = null;
        try {
            // The delete's own uri and selection are used, so exactly the rows about to be deleted
            // are visited.
            cursor = query(uri, null, where, whereArgs, null);
            // Placing the cursor before the first row lets the loop below visit every row,
            // starting at the first.
            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                String instanceFilePath = cursor.getString(
                        cursor.getColumnIndex("instanceFilePath"));
                File instanceFile = new File(instanceFilePath);
                File instanceFolder = instanceFile.getParentFile();

                try {
                    File instancesBackupRoot = BackupUtils.getInstancesBackupLocation(getContext().getFilesDir());
                    // Only the name of the instance file's parent folder is reused. Example:
                    // …/survey_1/survey_1.xml maps to <backup root>/survey_1.
                    File instanceBackupFolder = new File(instancesBackupRoot, instanceFolder.getName());

                    // No error is raised if the folder is already gone.
                    FileUtils.deleteQuietly(instanceBackupFolder);

                    Log.w("SCTO_Backup", "Deleting backup folder: " + instanceBackupFolder.getAbsolutePath());

                } catch (Throwable e) {
                    Log.e("SCTO_Backup", e.getMessage(), e);
                    // A failure ends the loop and propagates out of the delete. The finally block
                    // still closes the cursor.
                    throw new RuntimeException(e.getMessage(), e);
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
