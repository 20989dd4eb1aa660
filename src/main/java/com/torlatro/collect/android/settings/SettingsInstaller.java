/*
 * Declares installing a settings file with transfer-of-control and dedicated-workspace flags, and
 * dismissing dialogs.
 */
package com.torlatro.collect.android.settings;

import java.io.File;

public interface SettingsInstaller {
    boolean tryToInstallSettingsFile(File settingsFile, boolean shouldRestoreTransferControlMetaData,
            boolean workspaceIsDedicatedOverride);
    void dismissDialogs();
}
