package com.torlatro.collect.android.storage;

import android.os.AsyncTask;
import android.util.Log;

import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.application.Collect;

/**
 * The asynchronous task that performs the migration between the two
 * provided data locations
 */
public class DataMigrationTask extends AsyncTask<Void, String, Throwable> {
    /**
     * Each task's own log tag, so migration and rollback messages can be told apart in the log.
     */
    private static final String TAG = DataMigrationTask.class.getSimpleName();

    private final DataMigrationListener dataMigrationListener;
    private final DataLocation sourceLocation;
    private final DataLocation targetLocation;

    // fields needed for keeping track of the progress
    private int currentUnitIndex;
    private int numberOfUnitsToMigrate;

    /**
     * The workspace folder and file names that are migrated, if they exist.
     */
    static List<String> WORKSPACE_ITEM_NAMES = Arrays.asList(
            "cache", "cases", "forms", "formUpdates", "sharedDatasets",
            "instances", "log", "metadata", "errors.txt", "workspace_name.txt"
    );

    /**
     * The constructor. It simply stores the callback
     * and the information about which data to move where
     */
    public DataMigrationTask(DataMigrationListener dataMigrationListener, DataLocation sourceLocation, DataLocation targetLocation) {
        this.dataMigrationListener = dataMigrationListener;
        this.sourceLocation = sourceLocation;
        this.targetLocation = targetLocation;
    }

    /**
     * This is the main action for the background thread.
     */
    @Override
    protected Throwable doInBackground(Void... params) {
        StorageManager dataManager = StorageManager.getInstance();
        Collect appContext = Collect.getInstance();

        try {
            // write in the audit log
            dataManager.auditEvent("Migration task started", targetLocation.name());

            // report the migration status in the singleton manager
            dataManager.setDataMigrationState(sourceLocation, targetLocation);

            // check the old and new root folder
            File sourceRootFolder = sourceLocation.getDataRootFolder(appContext);
            // Only the source is checked here. The IOException is caught below and returned as the
            // task's result rather than thrown.
            if (!sourceRootFolder.canRead()) {
                throw new IOException("Not enough permissions to read the source location");
            }
            File targetRootFolder = targetLocation.getDataRootFolder(appContext);

            // gather the information about the migration
            DataFolderStatistics folderStats = dataManager.getDataFolderStatistics(sourceRootFolder);
            // The counters are reset on each run. The total comes from the source root's
            // statistics, and one unit is consumed per call to migrateFileOrFolder.
            this.currentUnitIndex = 0;
            this.numberOfUnitsToMigrate = folderStats.getNumberOfUnits();

            // do the actual migration
            copyFilesAndValidate(sourceRootFolder, targetRootFolder);

            // store the value of the destination location in the preferences
            dataManager.saveDataLocationSetting(targetLocation, appContext);

            // delete the old folder if it is empty
            File[] filesInSourceFolder = sourceRootFolder.listFiles();
            // The source root is removed only when nothing is left in it. Names outside
            // WORKSPACE_ITEM_NAMES, or items whose deletion failed, keep it in place.
            if (filesInSourceFolder == null || filesInSourceFolder.length == 0) {
                FileUtils.forceDelete(sourceRootFolder);
            }

            // The migration state is cleared only on success. On failure it stays set, together
            // with the recorded process error.
            dataManager.clearDataMigrationState();
            return null;
        } catch (Throwable th) {
            // Catching Throwable also covers the RuntimeException thrown on cancellation. Errors
            // are returned as the result instead of being thrown.
            Log.e(TAG, th.getMessage(), th);
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(th, appContext);
            dataManager.setDataProcessError(th);
            return th;
        }
    }

    /**
     * The callback to execute after the job is completed
     */
    @Override
    protected void onPostExecute(Throwable exception) {
        StorageManager dataManager = StorageManager.getInstance();
        // A null result means the whole migration succeeded.
        if (exception == null) {
            dataManager.auditEvent("Migration task completed", targetLocation.name());
        } else {
            dataManager.auditEvent("Migration task failed", exception.getMessage());
        }

        if (dataMigrationListener != null) {
            if (exception == null) {
                dataMigrationListener.onDataMigrationComplete();
            } else {
                dataMigrationListener.onDataMigrationError(targetLocation, exception);
            }
        }
        super.onPostExecute(exception);
    }

    /**
     * The callback to execute if the task is cancelled
     */
    @Override
    protected void onCancelled() {
        // A cancelled AsyncTask skips onPostExecute, so no audit event is written for it. The
        // listener still gets an error.
        if (dataMigrationListener != null) {
            dataMigrationListener.onDataMigrationError(targetLocation, new RuntimeException("the process was forcibly cancelled"));
        }
    }

    /**
     * The callback to update the progress
     */
    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        // Only the first progress string is forwarded.
        if (dataMigrationListener != null && values != null && values.length >= 1) {
            dataMigrationListener.onDataMigrationProgress(values[0]);
        }
    }

    /**
     * Copies all the data in the old folder to the new location and then
     * validates it
     */
    private void copyFilesAndValidate(File oldDataFolder, File newDataFolder) throws IOException {
        // process the list of files & folders to be moved
        Collection<File> dataFilesFolders = getFilesAndFoldersToMigrate(oldDataFolder);
        if (dataFilesFolders == null) {
            return;
        }

        // Top-level files go straight into the target root. Each top-level folder is recreated and
        // its direct children are moved one by one, so each child counts as one progress unit.
        for (File fileFolder : dataFilesFolders) {
            // place the files in apt locations in new folder
            if (fileFolder.isFile()) { // it's a file
                migrateFileOrFolder(fileFolder, newDataFolder);
            } else {
                // it's a folder
                // create the same named folder in the target data folder if not already created
                // and copy contents of fileFolder into it
                if (fileFolder.getName().equals("metadata")) {
                    // will be called once only for every workspace
                    StorageManager storageManager = StorageManager.getInstance();
                    // Database paths are switched to the target before the metadata folder
                    // contents are copied. "metadata" is matched only at top level, so this runs
                    // once per migration.
                    storageManager.migrateInstancePathsInDB(targetLocation);
                    storageManager.migrateDefinitionPathsInDB(targetLocation);
                }
                File targetElement = new File(newDataFolder, fileFolder.getName());
                // An existing target folder is reused, and its contents are merged with what is
                // copied in.
                if (!targetElement.exists()) {
                    FileUtils.forceMkdir(targetElement);
                }
                migrateSubFolder(fileFolder, targetElement);
            }
        }
    }

    /**
     * Returns the workspace files and folders that exist in the old folder
     */
    private Collection<File> getFilesAndFoldersToMigrate(File oldDataFolder) {
        List<File> dataFilesFolders = new ArrayList<>();

        // Items are processed in list order. Names that do not exist in the source are skipped
        // silently.
        for (String workspaceItem : WORKSPACE_ITEM_NAMES) {
            checkAndAdd(workspaceItem, oldDataFolder, dataFilesFolders);
        }
        return dataFilesFolders;
    }

    private void checkAndAdd(String path, File oldDataFolder, List<File> fileFolders) {
        if (new File(oldDataFolder, path).exists()) {
            fileFolders.add(new File(oldDataFolder, path));
        }
    }

    /**
     * Transfers the contents of a subfolder of the old data folder, then deletes the subfolder
     */
    private void migrateSubFolder(File parentFolder, File newDataFolder) throws IOException {
        File[] filesToTransfer = parentFolder.listFiles();
        if (filesToTransfer != null) {
            for (File file : filesToTransfer) {
                migrateFileOrFolder(file, newDataFolder);
            }
        }
        // The subfolder is removed after its children are transferred. A failed delete is only
        // logged and does not stop the migration.
        if (!FileUtils.deleteQuietly(parentFolder)) {
            Log.w(TAG, "Could not delete migrated folder: " + parentFolder.getAbsolutePath());
        }
    }

    /**
     * Transfers an individual file or a directory to the new data folder, and then
     * validates the transfer by comparing the file/directory hash values.
     */
    private void migrateFileOrFolder(File file, File newDataFolder) throws IOException {
        // before starting to transfer a new file or folder, make sure the process wasn't cancelled
        if (this.isCancelled()) {
            // Cancellation is checked only between units, so a copy already in progress always
            // finishes. This exception is caught in doInBackground.
            throw new RuntimeException("the process was forcibly cancelled");
        }

        // update the progress
        this.currentUnitIndex++;
        // The float multiply avoids integer truncation, and rint rounds half to even. With 8
        // units, unit 1 gives 12.5, shown as 12%; unit 3 gives 37.5, shown as 38%.
        publishProgress(String.format(
                Locale.getDefault(), "%d%% (%d/%d)",
                (int) Math.rint(this.currentUnitIndex * 100F / this.numberOfUnitsToMigrate),
                this.currentUnitIndex, this.numberOfUnitsToMigrate
        ));

        // The same list collects entries for both the source and the copy, so a mismatch message
        // shows both sides together.
        List<String> hashDetails = new ArrayList<>();
        String oldHash = FileHashCalculator.calculateAnyFileHash(file, hashDetails);

        // if the transfer results in an error, before rethrowing the error any partially copied
        // directory or file is removed so that the files are not left in a half-transferred state
        boolean fileToCopyIsADirectory = file.isDirectory();
        try {
            if (fileToCopyIsADirectory) {
                // directory
                FileUtils.copyDirectoryToDirectory(file, newDataFolder);
            } else {
                // file
                FileUtils.copyFileToDirectory(file, newDataFolder, true);
            }
        } catch (IOException transferError){
            // check if the copied file/directory exists
            File copiedFileOrDirectory = new File(newDataFolder, file.getName());
            // A failed copy removes whatever exists under the same name in the target before the
            // error is rethrown.
            if (copiedFileOrDirectory.exists()) {
                FileUtils.deleteQuietly(copiedFileOrDirectory);
            }
            // rethrow the error
            throw transferError;
        }

        File newFileOrFolder = new File(newDataFolder, file.getName());
        String newHash = FileHashCalculator.calculateAnyFileHash(newFileOrFolder, hashDetails);
        // On a mismatch the error is thrown before the source is deleted, so the source item stays
        // where it was.
        if (!newHash.equals(oldHash)) {
            // compile the exception's message
            String errorMessage = fileToCopyIsADirectory // i.e. the copied file is a directory
                    ? String.format("The directory '%s' could not be safely moved into the new location.", file.getAbsolutePath())
                    : String.format("The file '%s' could not be safely moved into the new location.", file.getAbsolutePath());

            // raise the error
            String knownCause = "The hashes don't match:\n" + StringUtils.join(hashDetails, "\n");
            throw new IOException(errorMessage, new Exception(knownCause));
        }

        // The source is deleted only after the hashes match. A failed delete is only logged, and
        // the leftover item keeps the source root from being removed.
        if (!FileUtils.deleteQuietly(file)) {
            if (fileToCopyIsADirectory) {
                Log.w(TAG, "Could not delete migrated directory: " + file.getAbsolutePath());
            } else {
                Log.w(TAG, "Could not delete migrated file: " + file.getAbsolutePath());
            }
        }
        if (fileToCopyIsADirectory){
            // The media store is notified only for directories, and only for these location pairs.
            // Other pairs get no notification.
            if (targetLocation == DataLocation.INTERNAL){
                MediaStoreManager.getInstance().onFolderDeleted(file, Collect.getInstance());
            } else if (sourceLocation == DataLocation.LEGACY && targetLocation == DataLocation.EXTERNAL){
                MediaStoreManager.getInstance().onFolderContentsMoved(file, newFileOrFolder, Collect.getInstance());
            }
        }
    }
}
