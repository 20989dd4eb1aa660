package com.torlatro.collect.common.listeners;

/**
 * Told when a save point could not be written.
 */
public interface SavePointListener {

    void onSavePointError(String errorMessage);
}
