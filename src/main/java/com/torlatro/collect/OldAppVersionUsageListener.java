package com.torlatro.collect;

/**
 * Told when the server refuses this app version (HTTP 424).
 */
public interface OldAppVersionUsageListener {

    void onOldAppVersionUsage(String message);
}
