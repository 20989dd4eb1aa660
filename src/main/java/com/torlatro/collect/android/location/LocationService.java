package com.torlatro.collect.android.location;

import android.location.LocationListener;

/**
 * The app's source of device locations, installed by Collect.installLocationService.
 */
public interface LocationService {

    /**
     * True for the Android location provider, false for the Google Play services one.
     */
    boolean usingLegacyAPI();

    /**
     * Stops any location updates the service has asked for.
     */
    void shutdown();

    /**
     * Sends the device's locations to the listener, about once a second, until it is removed.
     */
    void requestLocationUpdates(LocationListener listener);

    void removeLocationUpdates(LocationListener listener);
}
