package com.torlatro.collect.android.storage;

import android.os.AsyncTask;
import android.util.Log;

import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.application.Collect;

/**
 * This class is responsible for moving the data back from the failed target folder
 * into the original data folder after a data migration fails.
 */
public class DataRollbackTask extends AsyncTask<Void, String, Throwable> {
    /**
     * Each task's own log tag, so rollback messages can be told apart from migration messages.
     */
    private static final String TAG = DataRollbackTask.class.getSimpleName();

    private final DataRollbackListener dataRollbackListener;
    private final DataLocation failedTargetLocation;
    private final DataLocation originalSourceLocation;

    // fields needed for keeping track of the progress
    private int currentUnitIndex;
    private int numberOfUnitsToMoveBack;

    /**
     * The constructor
     * @param dataRollbackListener The callback to notify on rollback request
     * @param failedTargetLocation The location where the migration has failed and the data must be moved back from
     * @param originalSourceLocation The original data location
     */
    DataRollbackTask(DataRollbackListener dataRollbackListener, DataLocation failedTargetLocation, DataLocation originalSourceLocation) {
        this.dataRollbackListener = dataRollbackListener;
        this.failedTargetLocation = failedTargetLocation;
        this.originalSourceLocation = originalSourceLocation;
    }

    /**
     * The main action, executed by the background thread
     */
    @Override
    protected Throwable doInBackground(Void... voids) {
        StorageManager dataManager = StorageManager.getInstance();
        Collect appContext = Collect.getInstance();
        try {
            // write in audit trail
            dataManager.auditEvent("Rollback task started", failedTargetLocation.name());

            // get the failed target and original root folders
            File failedTargetRootFolder = failedTargetLocation.getDataRootFolder(appContext);
            // Both roots are resolved before the existence check, but only the failed target root
            // has to exist.
            File originalSourceRootFolder = originalSourceLocation.getDataRootFolder(appContext);

            // if the failed target folder doesn't exist, there is
            // nothing to roll back.
            if (!failedTargetRootFolder.exists()) {
                // there is nothing to clear
                dataManager.clearDataMigrationState();
                // A missing target counts as a successful rollback with nothing to move.
                return null;
            }

            // gather information about the folder size
            DataFolderStatistics folderStats = dataManager.getDataFolderStatistics(failedTargetRootFolder);
            // The total is counted from the failed target root, which is the side the data is
            // moved out of.
            this.currentUnitIndex = 0;
            this.numberOfUnitsToMoveBack = folderStats.getNumberOfUnits();

            // rollback the data
            moveFilesBackAndValidate(failedTargetRootFolder, originalSourceRootFolder);

            // delete the failed target folder
            FileUtils.forceDelete(failedTargetRootFolder);

            // The migration state is cleared only after the failed target root is gone.
            dataManager.clearDataMigrationState();
            return null;
        } catch (Throwable th) {
            Log.e(TAG, th.getMessage(), th);
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(th, appContext);
            dataManager.setDataProcessError(th);
            return th;
        }
    }

    /**
     * A null result means the rollback succeeded.
     */
    @Override
    protected void onPostExecute(Throwable resultOrException) {
        StorageManager dataManager = StorageManager.getInstance();
        // write in the audit trail
        if (resultOrException == null) {
            dataManager.auditEvent("Rollback task completed", failedTargetLocation.name());
        } else {
            dataManager.auditEvent("Rollback task failed", resultOrException.getMessage());
        }

        // then, notify to callback
        if (dataRollbackListener != null) {
            if (resultOrException == null) {
                dataRollbackListener.onDataRollbackComplete();
            } else {
                dataRollbackListener.onDataRollbackError(resultOrException);
            }
        }
        super.onPostExecute(resultOrException);
    }

    @Override
    protected void onCancelled(Throwable resultOrException) {
        // Cancellation goes through the same audit and listener path. The result is the
        // InterruptedIOException when the check below stopped the work.
        this.onPostExecute(resultOrException);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        if (dataRollbackListener != null && values != null && values.length >= 1) {
            dataRollbackListener.onDataRollbackProgress(values[0]);
        }
    }

    /**
     * Moves all data in the failed target folder back into the original source folder, then validates
     * @param failedTargetDataFolder The data directory of the failed migration target, whose contents are moved back
     * @param originalLocationRootFolder The original data location
     */
    private void moveFilesBackAndValidate(File failedTargetDataFolder, File originalLocationRootFolder) throws IOException {
        // process the list of files & folders to be moved
        File[] dataFilesFolders = failedTargetDataFolder.listFiles();
        // If the failed target cannot be listed, nothing is moved, and the root deletion that
        // follows decides the outcome.
        if (dataFilesFolders == null) {
            return;
        }

        for (File file : dataFilesFolders) {
            // try to move them back to the original source location to the same paths as they were found
            if (file.isFile()) {
                // it's a file
                moveBackFileOrFolder(file, originalLocationRootFolder);
            } else {
                // it's a directory
                // create the folder in the original location if not created already, and then move back the contents of the folder
                File targetElement = new File(originalLocationRootFolder, file.getName());
                if (!targetElement.exists()) {
                    FileUtils.forceMkdir(targetElement);
                }
                // Contents are merged into the original folder, which is created only if missing.
                moveBackSubFolder(file, targetElement);

                // once the metadata folder is moved back, update the instance & definition paths in the DB
                if (file.getName().equals("metadata")) {
                    StorageManager storageManager = StorageManager.getInstance();
                    // Database paths are switched back only after the metadata folder has been
                    // moved back. The migration does this in the opposite order.
                    storageManager.migrateInstancePathsInDB(originalSourceLocation);
                    storageManager.migrateDefinitionPathsInDB(originalSourceLocation);
                }
            }
        }
    }

    /**
     * Transfers the contents of a subfolder to the original location, and then deletes the
     * folder itself.
     * @param originalLocationTargetFolder The corresponding folder in the original source location
     */
    private void moveBackSubFolder(File failedTargetSubDirectory, File originalLocationTargetFolder) throws IOException {
        File[] dataFilesFolders = failedTargetSubDirectory.listFiles();
        if (dataFilesFolders != null) {
            for (File file : dataFilesFolders) {
                moveBackFileOrFolder(file, originalLocationTargetFolder);
            }
        }

        // A failed delete is only logged, but a non-empty leftover makes the final root deletion
        // fail.
        if (!FileUtils.deleteQuietly(failedTargetSubDirectory)) {
            Log.w(TAG, "Could not delete rolled-back folder: " + failedTargetSubDirectory.getAbsolutePath());
        }
    }

    /**
     * Moves the file or folder back into the original location, validates that the contents moved safely
     * and then attempts to remove the moved items from the failed target location
     * @param originalFile The original file or folder
     * @param originalLocationTargetFolder The corresponding folder in the original source location
     */
    private void moveBackFileOrFolder(File originalFile, File originalLocationTargetFolder) throws IOException {
        // before moving back the items, validate the operation hasn't been cancelled
        if (this.isCancelled()) {
            // InterruptedIOException is an IOException, so it leaves through the normal error
            // path.
            throw new InterruptedIOException("the process was forcibly cancelled");
        }

        // update the tracker
        this.currentUnitIndex++;
        publishProgress(String.format(
                Locale.getDefault(), "%d%% (%d/%d)",
                (int) Math.rint(this.currentUnitIndex * 100F / this.numberOfUnitsToMoveBack),
                this.currentUnitIndex, this.numberOfUnitsToMoveBack
        ));

        // first check if the file or folder has already been moved back
        File alreadyExistingFileOrFolder = new File(originalLocationTargetFolder, originalFile.getName());
        // An item whose name already exists in the original folder counts as moved back. Its copy
        // in the failed target is deleted without hashing, and it still consumes a progress unit.
        if (alreadyExistingFileOrFolder.exists()) {
            if (!FileUtils.deleteQuietly(originalFile)) {
                Log.w(TAG, "Could not delete rolled-back file: " + originalFile.getAbsolutePath());
            }
            return;
        }

        // generate the hash to be able to detect later if the data moved back safely
        List<String> hashDetails = new ArrayList<>();
        String oldHash = FileHashCalculator.calculateAnyFileHash(originalFile, hashDetails);

        // perform the transfer
        boolean fileToRemoveIsADirectory = originalFile.isDirectory();
        // Copy errors propagate as they are.
        if (fileToRemoveIsADirectory) { // directory
            FileUtils.copyDirectoryToDirectory(originalFile, originalLocationTargetFolder);
        } else { // file
            FileUtils.copyFileToDirectory(originalFile, originalLocationTargetFolder, true);
        }

        // generate the hash again to make sure the file has been safely transferred
        File movedBackFileFolder = new File(originalLocationTargetFolder, originalFile.getName());
        String newHash = FileHashCalculator.calculateAnyFileHash(movedBackFileFolder, hashDetails);
        // The hashes ignore paths, so content copied back into a different folder can still match.
        if (! newHash.equals(oldHash)) {
            String errorMessage = fileToRemoveIsADirectory // i.e. the copied file is a directory
                    ? String.format("The directory '%s' could not be safely moved into the new location.", originalFile.getAbsolutePath())
                    : String.format("The file '%s' could not be safely moved into the new location.", originalFile.getAbsolutePath());
            String knownCause = "The hashes don't match:\n" + StringUtils.join(hashDetails, "\n");
            throw new IOException(errorMessage, new Exception(knownCause));
        }

        // try to delete the file/directory that was just moved back to the original source folder
        if (!FileUtils.deleteQuietly(originalFile)) {
            if (fileToRemoveIsADirectory) {
                Log.w(TAG, "Could not delete rolled-back directory: " + originalFile.getAbsolutePath());
            } else {
                Log.w(TAG, "Could not delete rolled-back file: " + originalFile.getAbsolutePath());
            }
        }
    }

}
