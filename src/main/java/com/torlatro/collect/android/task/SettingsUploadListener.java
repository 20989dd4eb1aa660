/*
 * Callbacks for a settings upload: completion, a required-workspace error, a generic server error,
 * or rejected credentials.
 */
package com.torlatro.collect.android.task;

import com.torlatro.collect.OldAppVersionUsageListener;

public interface SettingsUploadListener extends OldAppVersionUsageListener {
    void onUploadComplete();
    void onRequiredWorkspaceError();
    void onServerGenericError(String errorMessage);
    void onInvalidCredentialsError(String errorMessage);
}
