package com.torlatro.collect.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.torlatro.collect.android.R;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.Utils;
import com.torlatro.commons.utils.SharedUtils;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.provider.InstanceProviderAPI;

/**
 * Manages the data location setting, the data folders and the bookkeeping for
 * migrating data between data locations.
 */
public class StorageManager {
    private static final String TAG = "StorageManager";

    private static final String KEY_DATA_MIGRATION_STATE = "key-data-migration-state";
    private static final String KEY_DATA_PROCESS_ERROR = "key-data-process-error";
    private static final String KEY_DATA_PRIVATE_FAILED = "key-data-private-failed";
    private static final String KEY_DATA_LAST_ERROR_DURING_ROLLBACK = "key-data-last-error-during-rollback";
    private static final String KEY_SETTINGS_FILE_FAILED = "key-settings-file-failed";

    /**
     * This sentinel marks an unknown free space. It is also used as the required space when the
     * partition status is unknown.
     */
    static final int UNKNOWN_FREE_SPACE = -1;

    /**
     * This is created eagerly, and the private constructor prevents other instances. Audit log
     * state therefore lives in this single object.
     */
    private static final StorageManager INSTANCE = new StorageManager();
    private List<String> migrationAuditLog;

    private StorageManager() {
    }

    /**
     * Creates folders and completes the initialization of app's external storage.
     */
    public void initializeExternalAppStorage(Context context) {
        // Initialize the import folder for configuration files.
        File configurationFileDropFolder = StorageManager.getInstance().getConfigurationFileDropFolder(context);
        Log.i(TAG, "Created drop folder for 'collect.settings': " + configurationFileDropFolder.getAbsolutePath());

        // Initialize the import folder for offline map layers.
        File offlineMapTilesDropFolder = StorageManager.getInstance().getOfflineMapTilesDropFolder(context);
        Log.i(TAG, "Created drop folder for offline maps: " + offlineMapTilesDropFolder.getAbsolutePath());

        // Move the legacy layers folder from the data root folder into the offline maps drop folder.
        DataLocation currentDataLocation = StorageManager.getInstance().getCurrentDataLocation(context);
        File legacyLayersFolder = new File(currentDataLocation.getDataRootFolder(context), "layers");
        if (legacyLayersFolder.exists() && legacyLayersFolder.isDirectory()) {
            Log.w(TAG, "Legacy layers sub-folder found at: " + legacyLayersFolder.getAbsolutePath());

            File[] layersFiles = legacyLayersFolder.listFiles();
            if (layersFiles != null) {
                Log.w(TAG, layersFiles.length + " layers found inside: " + legacyLayersFolder.getAbsolutePath());

                for (File file : layersFiles) {
                    // Name clashes are left in the legacy folder rather than overwritten. In that
                    // case the folder is not empty and is kept below.
                    if (new File(offlineMapTilesDropFolder, file.getName()).exists()) {
                        Log.w(TAG, "A file with name '" + file.getName() + "' already exists in " + offlineMapTilesDropFolder.getAbsolutePath());
                    } else {
                        try {
                            FileUtils.moveToDirectory(file, offlineMapTilesDropFolder, true);
                            Log.w(TAG, "Successfully moved " + file.getAbsolutePath() + " into " + offlineMapTilesDropFolder.getAbsolutePath());
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, context);
                        }
                    }
                }
            }

            File[] filesAfter = legacyLayersFolder.listFiles();
            // A null listing is treated like an empty folder, so deletion is still attempted.
            if (filesAfter == null || filesAfter.length == 0) {
                boolean deleted = FileUtils.deleteQuietly(legacyLayersFolder);
                if (deleted) {
                    Log.w(TAG, "Deleted empty folder: " + legacyLayersFolder.getAbsolutePath());
                }
            }
        }

        // Move the legacy settings file from the data root folder into the settings export folder.
        File legacySettingsFolder = new File(currentDataLocation.getDataRootFolder(context), "settings");
        File gdCollectSettingsFile = new File(legacySettingsFolder, "collect.settings");
        if (gdCollectSettingsFile.exists()) {
            File exportSettingsFolder = getConfigurationExportFolder(context);
            try {
                FileUtils.moveFileToDirectory(gdCollectSettingsFile, exportSettingsFolder, true);
                Log.w(TAG, "Successfully moved " + gdCollectSettingsFile.getAbsolutePath() + " into " + exportSettingsFolder.getAbsolutePath());

                // The legacy settings folder is removed only after a successful move and only when
                // nothing else is left in it.
                File[] filesAfter = legacySettingsFolder.listFiles();
                if (filesAfter == null || filesAfter.length == 0) {
                    boolean deleted = FileUtils.deleteQuietly(legacySettingsFolder);
                    if (deleted) {
                        Log.w(TAG, "Deleted empty folder: " + legacySettingsFolder.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, context);
            }
        }

        // Move errors.txt from the data root folder into the export folder.
        File exportFolder = getExportFolder(context);
        File collectErrorsFile = new File(currentDataLocation.getDataRootFolder(context), "errors.txt");
        tryToMove(collectErrorsFile, exportFolder, context);

        // Move the debug files from the cache folder into the export folder.
        File cacheFolder = new File(currentDataLocation.getDataRootFolder(context), "cache");
        File[] cacheFiles = cacheFolder.listFiles();
        // This early return skips nothing only because the cache step comes last. Steps added
        // after it would not run when the cache folder is missing.
        if (cacheFiles == null) {
            return;
        }
        for (File file : cacheFiles) {
            String fileName = file.getName();

            // Only these debug files are moved. Other cache files stay in place.
            if (fileName.endsWith("save_debug.log")
                    || fileName.endsWith("load_debug.log")) {
                tryToMove(file, exportFolder, context);
            } else if (fileName.equals("heapSize.txt")) {
                tryToMove(file, exportFolder, context);
            } else if (fileName.equals("triggers_debug.log")) {
                tryToMove(file, exportFolder, context);
            }
        }
    }

    private void tryToMove(File sourceFile, File destinationFolder, Context context) {
        if (!sourceFile.exists()) {
            return;
        }
        try {
            File destinationFile = new File(destinationFolder, sourceFile.getName());

            // FileUtils.moveFileToDirectory throws if a file with the same name already exists in
            // the destination. So any existing copy is deleted first, and the newer source file
            // wins. If that delete fails, the move below throws and the error is logged.
            if (destinationFile.exists()) {
                boolean deleted = destinationFile.delete();
                if (!deleted) {
                    Log.w(TAG, "Could not delete existing file: " + sourceFile.getAbsolutePath());
                }
            }
            FileUtils.moveFileToDirectory(sourceFile, destinationFolder, true);
            Log.w(TAG, "Successfully moved " + sourceFile.getAbsolutePath() + " into " + destinationFolder.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, context);
        }
    }

    /**
     * Returns the import/settings folder in external storage.
     */
    public File getConfigurationFileDropFolder(Context context) {
        return DataLocation.EXTERNAL.assertRootSubFolders(context, "import", "settings");
    }

    /**
     * Returns the export/settings folder in external storage.
     */
    public File getConfigurationExportFolder(Context context) {
        return DataLocation.EXTERNAL.assertRootSubFolders(context, "export", "settings");
    }

    /**
     * Returns the export folder in external storage.
     */
    public File getExportFolder(Context context) {
        return DataLocation.EXTERNAL.assertRootSubFolders(context, "export");
    }

    /**
     * Returns the config/layers folder in external storage.
     */
    public File getOfflineMapTilesDropFolder(Context context) {
        return DataLocation.EXTERNAL.assertRootSubFolders(context, "config", "layers");
    }

    /**
     * Loads data location setting from Android shared preferences.
     */
    public DataLocation getCurrentDataLocation(Context context) {
        SharedPreferences prefs = Collect.getWorkspaceAdminSettings();

        // Until a value is saved, the result depends on whether the legacy root folder exists on
        // disk. It can therefore change between calls.
        if (!prefs.contains("data_storage_location")) {
            // No setting saved yet: use the legacy location if its root folder exists,
            // otherwise the internal one.
            boolean dataRootFolderExists = DataLocation.LEGACY.dataRootFolderExists(context);
            return dataRootFolderExists ? DataLocation.LEGACY : DataLocation.INTERNAL;
        }

        String dataLocationSetting = prefs.getString("data_storage_location", "");
        DataLocation dataLocation = DataLocation.getBySettingValue(dataLocationSetting);
        // An unrecognised stored value is treated as a hard error rather than falling back to a
        // default location.
        if (dataLocation == null) {
            throw new IllegalStateException("I'm sorry but " + "[" + dataLocationSetting + "] is not a valid option for the data location.");
        }

        return dataLocation;
    }

    /**
     * Checks whether data location setting is already saved in Admin Settings.
     */
    public boolean dataLocationSettingExists(Context context) {
        SharedPreferences prefs = Collect.getWorkspaceAdminSettings();

        return prefs.contains("data_storage_location");
    }

    /**
     * Checks whether data needs to be migrated to the app-specific storage.
     * This is only the case below Android 11 (API 30) when the current data location is LEGACY.
     */
    public boolean needsDataMigrationToAppSpecificStorage(Context context) {
        // From API 30 on, no migration is ever reported, whatever the stored location.
        if (Build.VERSION.SDK_INT >= 30) {
            return false;
        }
        return getCurrentDataLocation(context) == DataLocation.LEGACY;
    }

    /**
     * Checks whether a migration state was left behind, meaning that a migration did not
     * finish and needs to be rolled back.
     */
    public boolean needsToRollbackFailedMigration(Context context) {
        return getDataMigrationProgress() != null;
    }

    public void saveDataLocationSetting(DataLocation dataLocation, Context context) {
        SharedPreferences.Editor editor = Collect.getWorkspaceAdminSettings().edit();
        editor.putString("data_storage_location", dataLocation.getAdminSettingValue());
        // commit() writes synchronously and reports success, which the check below relies on. The
        // migration keys instead use apply(), which gives no result.
        boolean success = editor.commit();
        if (!success) {
            throw new RuntimeException("The data were successfully copied but the setting could not be changed in Admin Settings.");
        }
    }

    public String assertDataRootFolder(Context context) {
        File dataRootFolder = StorageManager.getInstance().getCurrentDataLocation(context).getDataRootFolder(context);
        assertDataRootFolder(context, dataRootFolder);
        return dataRootFolder.getAbsolutePath();
    }

    public void assertDataRootFolder(Context context, File dataLocationFolder) {
        // The build-mode and bundled-asset initialization below runs only when this call creates
        // the folder. If it throws, the folder still exists, so later calls skip this branch.
        if (!dataLocationFolder.exists()) {
            boolean created = dataLocationFolder.mkdirs();
            if (!created) {
                String message = context.getString(R.string.fs_create_folder_error, dataLocationFolder.getAbsolutePath());
                throw new RuntimeException(message);
            }

            // Since this is a newly-created folder, initialize build mode and plant bundled assets.
            try {
                Collect.initializeBuildModeForTheFirstTime(context);

                if (!Utils.isOfficialTorlaTroBuild()) {
                    Collect.plantBundledAssets(context);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else if (!dataLocationFolder.isDirectory()) {
            String message = context.getString(R.string.fs_create_folder_is_file_error, dataLocationFolder.getAbsolutePath());
            throw new RuntimeException(message);
        }
    }

    /**
     * Returns an absolute path of a sub-folder in the target location.
     * It simply appends the sub-folder name to the result form
     * {@link DataLocation#getDataRootFolder(Context)}.
     * It does not ensure that the folder exists. For that use
     * {@link #assertSubFolder(Context, String)}.
     *
     * @param context       An operational Android context.
     * @param subFolderName The name of the sub-folder.
     */
    public String getSubFolder(Context context, String subFolderName) {
        DataLocation dataLocation = StorageManager.getInstance().getCurrentDataLocation(context);
        File subFolder = new File(dataLocation.getDataRootFolder(context), subFolderName);
        return subFolder.getAbsolutePath();
    }

    /**
     * Returns an absolute path of a sub-folder in the target location.
     * If the folder does not exist, it will be created.
     * The name of the sub-folder is appended to the result from
     * {@link DataLocation#getDataRootFolder(Context)}.
     *
     * @param context       An operational Android context.
     * @param subFolderName The name of the sub-folder.
     */
    public String assertSubFolder(Context context, String subFolderName) {
        DataLocation dataLocation = StorageManager.getInstance().getCurrentDataLocation(context);
        File subFolder = dataLocation.assertSubFolder(context, dataLocation.getDataRootFolder(context), subFolderName);
        return subFolder.getAbsolutePath();
    }

    //region Migration.
    DataLocation[] getDataMigrationProgress() {
        // The stored value has the form "FROM|TO" using enum constant names, as written by
        // setDataMigrationState. A non-null result is what needsToRollbackFailedMigration treats
        // as an unfinished migration.
        String data = getMigrationPreferences().getString(KEY_DATA_MIGRATION_STATE, null);

        if (StringUtils.isNotBlank(data)) {
            String[] split = StringUtils.split(data, "|");
            // An unknown constant name makes valueOf throw IllegalArgumentException. A value
            // without two non-empty parts makes the array access throw, because StringUtils.split
            // drops empty tokens.
            return new DataLocation[]{DataLocation.valueOf(split[0]), DataLocation.valueOf(split[1])};
        }

        return null;
    }

    void setDataMigrationState(DataLocation from, DataLocation to) {
        getMigrationPreferences().edit()
                .putString(KEY_DATA_MIGRATION_STATE, from.name() + "|" + to.name()).apply();
    }

    void clearDataMigrationState() {
        getMigrationPreferences().edit().remove(KEY_DATA_MIGRATION_STATE).apply();
    }

    /**
     * Returns the stored data process error message, or the given default if none is stored.
     */
    String getDataProcessError(String defaultValue) {
        return getMigrationPreferences().getString(KEY_DATA_PROCESS_ERROR, defaultValue);
    }

    void setDataProcessError(Throwable error) {
        String message = error.getMessage();
        // A blank message falls back to the exception class name, so the stored error text is
        // never blank.
        if (StringUtils.isBlank(message)) {
            message = error.getClass().getName();
        }
        getMigrationPreferences().edit().putString(KEY_DATA_PROCESS_ERROR, message).apply();
    }

    /**
     * Replaces the instance file paths stored in the database with their real paths in the
     * target location. Throws if a row could not be updated.
     *
     * @param to The target location to which data will be copied.
     */
    void migrateInstancePathsInDB(DataLocation to) {
        Context context = Collect.getInstance();

        Cursor cursor = null;
        try {
            String[] projection = new String[]{"_id", "instanceFilePath"};
            cursor = context.getContentResolver().query(InstanceProviderAPI.CONTENT_URI, projection, null, null, null);
            if (cursor == null || cursor.getCount() <= 0) {
                return;
            }

            // moveToFirst is required before the do-while loop. The count check above ensures
            // there is at least one row.
            cursor.moveToFirst();
            do {
                String logicalRoot = cursor.getString(cursor.getColumnIndex("instanceFilePath"));
                String realPath = Utils.resolveAgainstRealPathInLocation(logicalRoot, to, context);

                // Only rows whose path changes are updated. If one update fails, the exception
                // stops the loop, and rows already updated keep their new paths.
                if (!realPath.equals(logicalRoot)) {
                    ContentValues values = new ContentValues();
                    values.put("instanceFilePath", realPath);

                    String id = cursor.getString(cursor.getColumnIndex("_id"));
                    Uri toUpdate = Uri.withAppendedPath(InstanceProviderAPI.CONTENT_URI, id);

                    int updateCount = context.getContentResolver().update(toUpdate, values, null, null);
                    if (updateCount < 1) {
                        String message = String.format(Locale.getDefault(), "Could not update old path from '%s' to '%s'.", logicalRoot, realPath);
                        throw new RuntimeException(message);
                    }
                }
            } while (cursor.moveToNext());

        } finally {
            // The cursor is closed on every path, including the early return and a thrown update
            // failure.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Replaces the form file and media paths stored in the database with their real paths in
     * the target location. Throws if a row could not be updated.
     *
     * @param to The target location to which data will be copied.
     */
    void migrateDefinitionPathsInDB(DataLocation to) {
        Context context = Collect.getInstance();

        Cursor cursor = null;
        try {
            String[] projection = new String[]{"_id", "formFilePath", "formMediaPath"};
            cursor = context.getContentResolver().query(FormsProviderAPI.CONTENT_URI, projection, null, null, null);
            if (cursor == null || cursor.getCount() <= 0) {
                return;
            }

            cursor.moveToFirst();
            do {
                String formFilePath = cursor.getString(cursor.getColumnIndex("formFilePath"));
                String realPath1 = Utils.resolveAgainstRealPathInLocation(formFilePath, to, context);

                // The media path is rewritten only when the form file path changes, and both
                // columns go in the same update.
                if (!realPath1.equals(formFilePath)) {
                    ContentValues values = new ContentValues();
                    values.put("formFilePath", realPath1);

                    String formMediaPath = cursor.getString(cursor.getColumnIndex("formMediaPath"));
                    String realPath2 = Utils.resolveAgainstRealPathInLocation(formMediaPath, to, context);
                    values.put("formMediaPath", realPath2);

                    String id = cursor.getString(cursor.getColumnIndex("_id"));
                    Uri toUpdate = Uri.withAppendedPath(FormsProviderAPI.CONTENT_URI, id);

                    int count = context.getContentResolver().update(toUpdate, values, null, null);
                    if (count < 1) {
                        String message = String.format(Locale.getDefault(), "Could not update old path from '%s' to '%s'.", formFilePath, realPath1);
                        throw new RuntimeException(message);
                    }
                }

            } while (cursor.moveToNext());

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Gets the flag telling whether private storage has failed before.
     *
     * @return True if private storage has failed in the past, False otherwise.
     */
    boolean hasPrivateStorageFailedBefore() {
        return getMigrationPreferences().getBoolean(KEY_DATA_PRIVATE_FAILED, false);
    }

    /**
     * Sets the flag telling whether private storage has failed before.
     *
     * @param failed True if private storage has failed, False otherwise.
     */
    void setPrivateStorageFailedBefore(boolean failed) {
        getMigrationPreferences().edit().putBoolean(KEY_DATA_PRIVATE_FAILED, failed).apply();
    }

    /**
     * Gets the flag, if the most recent data migration process resulted
     * to an error that happened during a rollback.
     *
     * @return True if last error happened while rolling back. False otherwise.
     */
    boolean isLastErrorWasDuringRollback() {
        return getMigrationPreferences().getBoolean(KEY_DATA_LAST_ERROR_DURING_ROLLBACK, false);
    }

    /**
     * Sets the flag before or after a rollback is taking place.
     *
     * @param value True when a rollback is taking place. False otherwise.
     */
    void setLastErrorWasDuringRollback(boolean value) {
        getMigrationPreferences().edit().putBoolean(KEY_DATA_LAST_ERROR_DURING_ROLLBACK, value).apply();
    }

    /**
     * Saves the path of the file that has caused an error.
     *
     * @param file The file that has caused an error. Pass <code>null</code> to remove this flag.
     */
    public void markSettingsFileAsFailed(File file) {
        if (file == null) {
            getMigrationPreferences().edit().remove(KEY_SETTINGS_FILE_FAILED).apply();
        } else {
            getMigrationPreferences().edit().putString(KEY_SETTINGS_FILE_FAILED, file.getAbsolutePath()).apply();
        }
    }

    public boolean hasSettingsFileFailedBefore(File file) {
        // Only one failed settings file is remembered. The match is by absolute path, so the same
        // file reached through a different path does not count.
        String path = getMigrationPreferences().getString(KEY_SETTINGS_FILE_FAILED, null);
        return path != null && path.equals(file.getAbsolutePath());
    }

    private SharedPreferences getMigrationPreferences() {
        return Collect.getWorkspaceMigrationPreferences();
    }
    //endregion

    //region Space management.
    public SpaceRequirements calculateSpaceRequirements(DataLocation from, DataLocation to, Context context) {
        PartitionStatus partitionStatus = detectPartitionStatus(from, to, context);

        long spaceRequired;
        // On the same partition, the requirement is only the largest single entry found by
        // getDataFolderStatistics. On different partitions, it is the whole data size. If the
        // status is unknown, the requirement is the -1 sentinel.
        switch (partitionStatus) {
            case SAME: {
                DataFolderStatistics statistics = getDataFolderStatistics(from.getDataRootFolder(context));
                spaceRequired = statistics.getLargestUnitSize();
                break;
            }
            case DIFFERENT: {
                spaceRequired = from.getDataSize(context);
                break;
            }
            default: {
                spaceRequired = UNKNOWN_FREE_SPACE;
            }
        }

        long spaceAvailable = to.getAvailableStorageSpace(context);

        return new SpaceRequirements(spaceRequired, spaceAvailable, partitionStatus);
    }

    /**
     * Only two levels are scanned: the root's files and the direct children of each root
     * sub-folder. Anything deeper is covered only through calculateAllocatedSpace on those
     * children. A missing or unreadable root gives empty statistics.
     */
    DataFolderStatistics getDataFolderStatistics(File dataRootFolder) {
        if (dataRootFolder == null || !dataRootFolder.exists()) {
            return DataFolderStatistics.empty();
        }

        File[] files = dataRootFolder.listFiles();
        if (files == null) {
            return DataFolderStatistics.empty();
        }

        int totalFiles = 0;
        long maximumSize = 0;

        for (File child : files) {
            if (child.isFile()) {
                ++totalFiles;
                long allocatedSpace = Utils.calculateAllocatedSpace(child);
                maximumSize = Math.max(maximumSize, allocatedSpace);
            } else {
                // It's a dir.
                File[] innerFiles = child.listFiles();
                if (innerFiles == null) {
                    continue;
                }
                // Every direct child is counted here, including sub-folders, not just regular
                // files.
                totalFiles += innerFiles.length;

                for (File file : innerFiles) {
                    long allocatedSpace = Utils.calculateAllocatedSpace(file);
                    maximumSize = Math.max(maximumSize, allocatedSpace);
                }
            }
        }

        return new DataFolderStatistics(totalFiles, maximumSize);
    }

    PartitionStatus detectPartitionStatus(DataLocation from, DataLocation to, Context context) {
        try {
            // First make sure that the 'from' location is accessible and has space to
            // create a file.
            long spaceAvailable = from.getAvailableStorageSpace(context);
            if (spaceAvailable == UNKNOWN_FREE_SPACE) {
                return PartitionStatus.UNKNOWN;
            }

            // Write a test file in the 'from' location and calculate its hash.
            File newFile = getTestFile(from, context);
            // Do not create a file larger than 1MB or half of the available space.
            long maxFileSize = 1048576L;
            // The test file is capped at 1 MB (1048576 bytes) or half the free space, whichever is
            // smaller. For example, 600000 free bytes give a 300000-byte file. With 0 or 1 free
            // byte the result is 0, so the method returns UNKNOWN before writing anything.
            long bytesToCreate = Math.min(maxFileSize, spaceAvailable / 2);
            if (bytesToCreate <= 0) {
                return PartitionStatus.UNKNOWN;
            }
            writeRandomData(newFile, bytesToCreate);
            // The test file is read back in full here after being written, before the 'to'
            // location is measured.
            FileHashCalculator.calculateAnyFileHash(newFile);

            // Check how much space the 'to' location has available while the test file exists.
            long spaceAvailableBefore = to.getAvailableStorageSpace(context);
            if (spaceAvailableBefore == UNKNOWN_FREE_SPACE) {
                return PartitionStatus.UNKNOWN;
            }

            // Delete the test file.
            FileUtils.forceDelete(newFile);

            // Now check how much space is available at the 'to' location.
            long spaceAvailableNow = to.getAvailableStorageSpace(context);
            if (spaceAvailableNow == UNKNOWN_FREE_SPACE) {
                return PartitionStatus.UNKNOWN;
            }

            // If deleting the file freed space in the 'to' location, both share a partition.
            return spaceAvailableNow > spaceAvailableBefore ? PartitionStatus.SAME : PartitionStatus.DIFFERENT;

        } catch (Exception e) {
            String message = e.getMessage();
            Log.e(TAG, "Cannot determine partition status: " + message, e);
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, context);
            return PartitionStatus.UNKNOWN;
        }
    }

    private void writeRandomData(File file, long length) throws IOException {
        Random random = new SecureRandom();
        // The cast to int cannot overflow here because the only caller passes at most 1048576
        // bytes.
        byte[] data = new byte[(int) length];
        random.nextBytes(data);

        FileUtils.writeByteArrayToFile(file, data);
    }

    private File getTestFile(DataLocation from, Context context) {
        int subFileIndex = 1;
        File newFile = new File(from.getDataRootFolder(context), "test-file-for-partition-status-" + String.valueOf(subFileIndex));
        // If an old test file can be deleted, the same name is reused. If deletion fails, the next
        // index is tried. The loop ends at the first name that does not exist.
        while (newFile.exists()) {
            boolean deleted = newFile.delete();
            if (!deleted) {
                newFile = new File(from.getDataRootFolder(context), "test-file-for-partition-status-" + String.valueOf(++subFileIndex));
            }
        }
        return newFile;
    }

    /**
     * Creates the error message shown when there is not enough space to store the data.
     * If the available space or the partition status is unknown, a generic message is returned.
     *
     * @param isPrivate    Whether the message is for private storage or for public storage.
     * @param requirements The object containing the requirements needed to store data.
     * @param context      An Android context or activity.
     *
     * @return The error message that can be presented to user(s).
     */
    public String createNotEnoughSpaceErrorMessage(boolean isPrivate,
                                                   SpaceRequirements requirements,
                                                   Context context) {

        // A generic message is used when either the free space or the partition status is unknown.
        // This avoids formatting the -1 sentinel as a size.
        if (requirements.getSpaceAvailable() == UNKNOWN_FREE_SPACE || requirements.getPartitionStatus() == PartitionStatus.UNKNOWN) {
            return context.getString(R.string.data_migration_unknown_storage_text);
        }

        String storageBytes = SharedUtils.storageFormatted(requirements.getSpaceAvailable());
        String requiredBytes = SharedUtils.storageFormatted(requirements.getSpaceRequired());

        int errorMessageResId = isPrivate ?
                R.string.data_migration_not_enough_private_storage_text :
                R.string.data_migration_not_enough_public_storage_text;

        // The string resource receives the available space first and the required space second.
        return context.getString(errorMessageResId, storageBytes, requiredBytes);
    }
    //endregion

    void auditSpacePrediction(DataLocation from, DataLocation to, SpaceRequirements predictions) {
        String fromTo = String.format("From %s to %s", from.name(), to.name());
        String space = predictions.toString();
        auditEvent(fromTo, space);
    }

    void auditEvent(String event, String thing) {
        // The list is created lazily, so getMigrationAuditLog returns null until the first event
        // is recorded.
        if (migrationAuditLog == null) {
            migrationAuditLog = new ArrayList<>();
        }

        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.US);
        // Timestamps use Locale.US so entries look the same on every device. The event text is
        // right-aligned in 30 characters.
        migrationAuditLog.add(String.format("[%s]: %30s\t%s", dateFormat.format(new Date()), event, thing));
    }

    public static StorageManager getInstance() {
        return INSTANCE;
    }

    List<String> getMigrationAuditLog() {
        return migrationAuditLog;
    }

}
