package com.torlatro.collect.debug;

import android.content.Context;
import android.webkit.WebView;

import org.raltalor.collect.android.application.Collect;

/**
 * The app-wide "debug_mode" setting (GlobalSettingsActivity) and what it switches on.
 */
public class DebugUtils {

    public static boolean isInDebugMode(Context context) {
        return Collect.getAppWideSettings().getBoolean("debug_mode", false);
    }

    /**
     * Debug mode lets the field plug-in and hierarchy web views be inspected from a desktop.
     */
    public static void applyDebuggingStuff(Context context, Boolean debugMode) {
        WebView.setWebContentsDebuggingEnabled(Boolean.TRUE.equals(debugMode));
    }
}
