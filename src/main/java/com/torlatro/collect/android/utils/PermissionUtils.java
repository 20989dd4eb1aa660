/*
 * Provides static wrappers over the AndroidX permission helpers. The grant check treats devices
 * below API 23 as always granted. The request call forwards the permissions and the caller's
 * request code to ActivityCompat.
 */
package com.torlatro.collect.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {

    public static boolean isPermissionGranted(String permission, Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Permission is automatically granted on SDK < 23 upon installation

            return true;
        }

        int checkGranted = ContextCompat.checkSelfPermission(context, permission);
        return checkGranted == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The result arrives later, asynchronously, in the activity's onRequestPermissionsResult with
     * the same requestCode.
     */
    public static void requestPermissions(String[] permissions, Activity context, int requestCode) {
        ActivityCompat.requestPermissions(context, permissions, requestCode);
    }
}
