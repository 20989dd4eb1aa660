/*
 * Manages on-device backups of finished form instances for the current workspace. Each instance
 * folder is copied into a workspace-named directory under the app's files directory, and its
 * metadata row is copied from the instance provider into a separate backup provider. A full backup
 * of one instance takes three calls in order: deleteInstanceMetadata drops its earlier backup row,
 * backupFolder copies the files, and backupMetadata inserts a fresh row. Rows past the day limit
 * from getDaysToBackup can then be pruned. Location helpers create their directory on demand and
 * report failure as BackupException, and the free-space helpers read the data partition through
 * StatFs.
 */
package com.torlatro.collect.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.torlatro.collect.android.R;
import com.torlatro.collect.android.provider.SCTOInstanceBackupProviderAPI;
import com.torlatro.collect.common.exceptions.BackupException;
import com.torlatro.collect.common.utils.BaseBackupUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.InstanceProviderAPI;

/**
 * Every member is static, and every backup location is resolved against the workspace that is
 * current at call time.
 */
public final class BackupUtils extends BaseBackupUtils {

    /**
     * Fixed master location names; the directories used by the methods below come from the current
     * workspace instead.
     */
    public static final String TORLATRO_INSTANCES_BACKUP_MASTER_LOCATION_NAME = "TorlaTro_Instances_Backup";

    public static final String TORLATRO_METADATA_BACKUP_MASTER_LOCATION_NAME = "TorlaTro_Metadata_Backup";

    /**
     * @returns internal backup directory for a given workspace.
     */
    public static File getInstancesBackupLocation(final File filesDir) throws BackupException {
        // Backups made before a workspace switch live in a different folder from those made after
        // it.
        final File backupDir = new File(filesDir, Collect.getCurrentWorkspace().getBackupInstancesFolderName());
        if (!backupDir.exists()) {
            // A false result from mkdirs while the directory is still absent means there is
            // nowhere to copy to, so it is raised instead of returning an unusable path.
            if (!backupDir.mkdirs()) {
                throw new BackupException("Cannot create internal backup directory: " + backupDir.getAbsolutePath());
            }
        }

        return backupDir;
    }

    /**
     * @returns internal backup directory for a given workspace.
     */
    public static File getMetadataBackupLocation(final File filesDir) throws BackupException {
        // Same create-on-demand rule as the instances location, but under the workspace's metadata
        // folder name.
        final File backupDir = new File(filesDir, Collect.getCurrentWorkspace().getBackupMetadataFolderName());
        if (!backupDir.exists()) {
            if (!backupDir.mkdirs()) {
                throw new BackupException("Cannot create internal backup directory: " + backupDir.getAbsolutePath());
            }
        }

        return backupDir;
    }

    /**
     * Copies the source instance folder into the current workspace's internal backup location,
     * replacing any earlier backup of the same instance.
     */
    public static void backupFolder(final File source, final File filesDir) throws BackupException {
        try {
            final File backupDirLocation = getInstancesBackupLocation(filesDir);
            // The copy keeps the source folder's own name, so a source of instances/survey_1 ends
            // up at backupDir/survey_1.
            final File instanceBackupDir = new File(backupDirLocation, source.getName());
            if (instanceBackupDir.exists()) {
                Log.w("SCTO_Backup", "Instance " + source.getName() + " already backed up. Deleting old backup first...");
                // Deleting first makes the backup an exact mirror; copying over an existing folder
                // would keep files removed from the instance since the last backup.
                FileUtils.forceDelete(instanceBackupDir);
                Log.w("SCTO_Backup", "Done. Taking new backup now...");
            }
            FileUtils.copyDirectoryToDirectory(source, backupDirLocation);
            Log.w("SCTO_Backup", "File backup was successful for instance " + source.getName());
        } catch (IOException e) {
            // IO failures from either the delete or the copy reach callers as BackupException.
            throw new BackupException(e.getMessage(), e);
        }
    }

    /**
     * Only backup metadata rows are removed here, not the copied folders; each row whose date
     * passes the isOlderThan check against daysMax is deleted by its _id appended to the provider
     * URI.
     */
    public static void removeBackupsOlderThan(final int daysMax) throws BackupException {
        Cursor c = null;
        try {
            final ContentResolver resolver = Collect.getInstance().getContentResolver();
            c = resolver.query(SCTOInstanceBackupProviderAPI.CONTENT_URI, null, null, null, null);
            if (c != null && c.getCount() > 0) {
                // Places the cursor before the first row so the moveToNext loop starts at row 0.
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    final long date = c.getLong(c.getColumnIndex("date"));
                    if (isOlderThan(daysMax, date)) {
                        final int count = resolver.delete(
                            Uri.withAppendedPath(
                                SCTOInstanceBackupProviderAPI.CONTENT_URI,
                                c.getString(c.getColumnIndex("_id"))),
                            null,
                            null);
                        Log.w("SCTO_Backup", count + " backup metadata rows deleted.");
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Backdates each instance backup folder modified after the daysMax cutoff to one minute before
     * it, so a later lastModified age check treats them all as expired; with daysMax 3 at time T,
     * each newer folder is set to T minus toMillis(3) minus 60000 ms.
     */
    public static void invalidateCaches(final int daysMax, final Context ctx) throws BackupException {
        final File[] backups = getInstancesBackupLocation(ctx.getFilesDir()).listFiles();
        // listFiles gives null when the path is not a readable directory; then nothing is changed.
        if (backups != null) {
            final long maxModificationTime = System.currentTimeMillis() - Utils.toMillis(daysMax);
            for (final File dir : backups) {
                if (dir.lastModified() > maxModificationTime) {
                    // A failed setLastModified is only logged, so the remaining folders are still
                    // processed.
                    if (!dir.setLastModified(maxModificationTime - 60000)) {
                        Log.e("SCTO_Backup", "Could not invalidate backup folder " + dir.getName());
                    }
                }
            }
        }
    }

    /**
     * @return number of instances backed up for this workspace
     */
    public static int getNumberOfBackedUpForms() throws BackupException {
        Cursor c = null;
        try {
            final ContentResolver resolver = Collect.getInstance().getContentResolver();
            c = resolver.query(SCTOInstanceBackupProviderAPI.CONTENT_URI, null, null, null, null);
            // Counts every row the unfiltered query returns; a null cursor counts as zero.
            return c != null ? c.getCount() : 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * @return no of days to backup collected data.
     */
    public static int getDaysToBackup(final Context ctx) throws BackupException {
        String value = null;
        try {
            // Reads the workspace setting, falling back to the string resource default;
            // FormFinalizer treats a result of 0 or below as backup disabled.
            value =
                    Collect.getWorkspaceGeneralSettings()
                            .getString("auto_backup_days", ctx.getString(R.string.default_auto_backup_days));
            return Integer.parseInt(value);
        } catch (final NumberFormatException e) {
            // Non-numeric text such as "7d" is reported with the raw value inserted into the
            // localized message.
            throw new BackupException(ctx.getString(R.string.backup_days_error, value));
        } catch (final Throwable t) {
            // Any other failure is logged and wrapped so callers see a single exception type.
            Log.e("SCTO_Backup", t.getMessage(), t);
            throw new BackupException(t.getMessage(), t);
        }
    }

    /**
     * Removes instance metadata for the given instance from a provider.
     */
    public static void deleteInstanceMetadata(final Uri metadataProviderContentURI, final String instancePath) {
        Cursor c = null;
        try {
            // Matches the full absolute path exactly, which is what backupMetadata stores in
            // instanceFilePath, so this finds earlier backups of the same instance; each matching
            // row is deleted.
            final String where = "instanceFilePath=?";
            final String[] selectionArgs = { instancePath };
            final ContentResolver resolver = Collect.getInstance().getContentResolver();
            c = resolver.query(metadataProviderContentURI, null, where, selectionArgs, null);
            if (c != null && c.getCount() > 0) {
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    final int count = resolver.delete(
                        Uri.withAppendedPath(
                            metadataProviderContentURI,
                            c.getString(c.getColumnIndex("_id"))),
                        null,
                        null);
                    Log.w("SCTO_Backup", count + " metadata rows deleted from: " + metadataProviderContentURI.toString());
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Backs up form metadata that is useful for editing, sending to server, etc.
     */
    public static Uri backupMetadata(final String formFile, final Context ctx) throws BackupException {
        Cursor c = null;
        final ContentResolver resolver = Collect.getInstance().getContentResolver();
        try {
            // The relative path is matched as a suffix via a leading %, so the instance row is
            // found whatever prefix its stored path has; if several rows match, only the first is
            // copied.
            final String path = Utils.getRelativePath(formFile);
            final String selectFormMetadata = "instanceFilePath LIKE ?";
            final String[] selectionArgs = { "%" + path };
            c = resolver.query(InstanceProviderAPI.CONTENT_URI, null, selectFormMetadata, selectionArgs, null);
            if (c != null && c.moveToFirst()) {
                final String displayName = c.getString(c.getColumnIndex("displayName"));
                final String submissionUri = c.getString(c.getColumnIndex("submissionUri"));
                final String status = c.getString(c.getColumnIndex("status"));
                final String canEditWhenComplete = c.getString(c.getColumnIndex("canEditWhenComplete"));
                final String date = c.getString(c.getColumnIndex("date"));
                final String displaySubtext = c.getString(c.getColumnIndex("displaySubtext"));
                final String jrFormId = c.getString(c.getColumnIndex("jrFormId"));
                final String jrVersion = c.getString(c.getColumnIndex("jrVersion"));
                final String caseId = c.getString(c.getColumnIndex("caseID"));
                final String username = c.getString(c.getColumnIndex("username"));

                // Ten columns are copied as they are; instanceFilePath is set to the formFile
                // argument rather than the stored value, so deleteInstanceMetadata can later match
                // it exactly.
                final ContentValues values = new ContentValues();
                values.put("displayName", displayName);
                values.put("instanceFilePath", formFile);
                values.put("submissionUri", submissionUri);
                values.put("status", status);
                values.put("canEditWhenComplete", canEditWhenComplete);
                values.put("date", date);
                values.put("displaySubtext", displaySubtext);
                values.put("jrFormId", jrFormId);
                values.put("jrVersion", jrVersion);
                values.put("caseID", caseId);
                values.put("username", username);

                // Insert the content into the backup table
                Uri uri = resolver.insert(SCTOInstanceBackupProviderAPI.CONTENT_URI, values);
                Log.w("SCTO_Backup", "Metadata were backed up under: " + uri.toString());
                return uri;
            } else {
                // No matching instance row means there is no metadata to back up.
                throw new BackupException(ctx.getString(R.string.backup_metadata_not_found_error));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static void checkForSufficientInternalStorageSpace(Context context) throws IOException {
        long freeSpace = getFreeInternalMemory();
        // 10485760 is 10 × 1024 × 1024 bytes.
        long minimum = 10485760; // 10 MB

        // Check that there is at least 10 MB free
        if (freeSpace < minimum) {
            throw new IOException(context.getString(R.string.backup_form_space_error));
        }
    }

    public static long getFreeInternalMemory() {
        // Measures the partition behind Environment.getDataDirectory, which holds the app's files
        // directory and so the instance backups.
        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Both factors are longs here, so large partitions don't overflow: 2,000,000 blocks of
        // 4096 bytes gives 8,192,000,000 bytes.
        long freeSpace = availableBlocks * blockSize;

        return freeSpace;
    }

    public static String getFreeInternalMemoryAsString() {
        long byteCount = getFreeInternalMemory();
        // Bytes to mebibytes: 5,242,880 bytes gives 5.0.
        double MBCount = byteCount / 1024D / 1024D;
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device language.
        String MBCountStr = String.format(Locale.ENGLISH, "%.1fMB", MBCount);

        // Below 1 MB one decimal would mostly show 0.0MB, so three are used: 524,288 bytes shows
        // 0.500MB.
        if (MBCount < 1)
            MBCountStr = String.format(Locale.ENGLISH, "%.3fMB", MBCount);

        return MBCountStr;
    }

}
