/*
 * Receives the message recorded for each form id once update installation finishes.
 */
package com.torlatro.collect.android.task;

import java.util.Map;

public interface InstallUpdatesListener {
    void onUpdatesInstalled(Map<String, String> result);
}
