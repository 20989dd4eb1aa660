package com.torlatro.collect.android.storage;

/**
 * Listener for the progress and the outcome of rolling back a failed
 * data migration to the original data location
 */
public interface DataRollbackListener {

    /**
     * Triggered after the rolling back the migration is completed successfully
     */
    void onDataRollbackComplete();

    /**
     * Periodically updates the progress of the rollback process, indicates
     * the percentage of the data that has been moved back so far.
     */
    void onDataRollbackProgress(String progressDescription);

    /**
     * Triggered if rolling back the migration could not be completed successfully.
     */
    void onDataRollbackError(Throwable exception);

}
