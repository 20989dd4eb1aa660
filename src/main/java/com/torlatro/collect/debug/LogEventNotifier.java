package com.torlatro.collect.debug;

import android.util.Log;

import org.elrovex.debug.Event;
import org.elrovex.debug.EventNotifier;

/**
 * Writes the form engine's events to the system log.
 */
public class LogEventNotifier implements EventNotifier {

    private static final String TAG = "FormEngine";

    @Override
    public void publishEvent(Event event) {
        Log.d(TAG, event.asLogLine());
    }
}
