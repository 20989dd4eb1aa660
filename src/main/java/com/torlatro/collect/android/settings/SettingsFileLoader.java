/*
 * Contract for loading a settings file's preferences, returning whether loading succeeded.
 */
package com.torlatro.collect.android.settings;

import android.app.Activity;

import java.io.File;

public interface SettingsFileLoader {
    boolean loadSharedPreferencesFromFile(File file, boolean migrated, Boolean dedicateWorkspaceDefault, Activity activity);
}
