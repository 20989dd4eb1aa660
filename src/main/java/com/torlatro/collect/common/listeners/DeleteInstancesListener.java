package com.torlatro.collect.common.listeners;

/**
 * Told when a DeleteInstancesTask has finished, with the number of saved forms it deleted.
 */
public interface DeleteInstancesListener {

    void deleteComplete(int deletedInstances);
}
