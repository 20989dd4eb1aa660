package com.torlatro.collect.common.listeners;

/**
 * Told when a sync of the forms folder with the forms database has finished.
 */
public interface DiskSyncListener {

    void SyncComplete(String result);
}
