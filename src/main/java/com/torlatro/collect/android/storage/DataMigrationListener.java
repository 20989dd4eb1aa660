/*
 * Callbacks from a migration task: completion, failure with its destination and cause, and
 * progress text.
 */
package com.torlatro.collect.android.storage;

public interface DataMigrationListener {
    void onDataMigrationComplete();
    void onDataMigrationError(DataLocation destination, Throwable throwable);
    void onDataMigrationProgress(String progressStr);
}
