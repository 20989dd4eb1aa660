package org.raltalor.collect.android.utilities;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Whether Google Play services can be used, and the dialog that asks the user to install, update
 * or enable them.
 */
public class PlayServicesUtil {
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static boolean checkPlayServices(Context context) {
        return CompatibilityUtils.isGooglePlayServicesAvailable(context);
    }

    public static void requestPlayServicesErrorDialog(Context context) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        availability.getErrorDialog((Activity) context, availability.isGooglePlayServicesAvailable(context),
                PLAY_SERVICES_RESOLUTION_REQUEST).show();
    }
}
