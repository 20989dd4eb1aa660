/*
 * Callbacks that the configuration download task makes from onPostExecute. They cover a finished
 * download, invalid credentials, generic errors, dismissing progress in the dedicated-workspace
 * case, and the inherited old app version callback.
 */
package com.torlatro.collect.android.quicksetup;

import android.content.SharedPreferences;

import com.torlatro.collect.OldAppVersionUsageListener;

public interface DownloadDeviceConfigurationListener extends OldAppVersionUsageListener {

    void applyAnyPendingCredentials(SharedPreferences.Editor editor);

    void dismissProgressDialog();

    void onDownloadComplete(DownloadDeviceConfigurationResult result);

    void onServerGenericError(String errorMessage);

    void onServerInvalidCredentialsError(String errorMessage);

}
