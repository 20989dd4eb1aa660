package org.raltalor.collect.android.utilities;

import android.content.Context;
import android.view.MenuItem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Checks and calls that differ between devices and platform versions.
 */
public class CompatibilityUtils {

    public static boolean isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static void setShowAsAction(MenuItem item, int action) {
        item.setShowAsAction(action);
    }
}
