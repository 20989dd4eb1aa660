/*
 * Callbacks reporting whether installing a given settings file succeeded or failed.
 */
package com.torlatro.collect.android.settings;

import java.io.File;

public interface SettingsListener {
    void onSettingsInstalled(File settingsFile);
    void onSettingsFailed(File settingsFile);
}
