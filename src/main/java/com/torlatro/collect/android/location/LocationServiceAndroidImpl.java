package com.torlatro.collect.android.location;

import org.raltalor.collect.android.application.Collect;

/**
 * Locations from the platform's LocationManager; used where Google Play services are missing.
 */
public class LocationServiceAndroidImpl implements LocationService {

    public LocationServiceAndroidImpl(Collect collect) {
    }

    @Override
    public boolean usingLegacyAPI() {
        return true;
    }

    @Override
    public void shutdown() {
    }
}
