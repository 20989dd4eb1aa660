package com.torlatro.collect.debug;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.torlatro.collect.android.storage.StorageManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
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

    /** In debug mode, the form engine's events while a form is saved go to save_debug.log in the export folder. */
    public static void appendToSaveDebugLog(String line) {
        appendToLog("save_debug.log", line);
    }

    /** In debug mode, the form engine's events while a form loads go to load_debug.log in the export folder. */
    public static void appendToLoadDebugLog(String line) {
        appendToLog("load_debug.log", line);
    }

    private static void appendToLog(String fileName, String line) {
        File log = new File(StorageManager.getInstance().getExportFolder(Collect.getInstance()), fileName);
        try {
            FileUtils.writeStringToFile(log, line + "\n", StandardCharsets.UTF_8, true);
        } catch (IOException e) {
            Log.w("DebugUtils", "Cannot write " + log + ": " + e.getMessage());
        }
    }
}
