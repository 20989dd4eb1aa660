package com.torlatro.collect.android.location;

import org.raltalor.collect.android.application.Collect;

/**
 * Locations from Google Play services' fused location provider.
 */
public class LocationServiceGooglePlayServicesImpl implements LocationService {

    public LocationServiceGooglePlayServicesImpl(Collect collect) {
    }

    @Override
    public boolean usingLegacyAPI() {
        return false;
    }

    @Override
    public void shutdown() {
    }
}
