package com.torlatro.collect.android.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import org.raltalor.collect.android.application.Collect;

/**
 * Locations from the platform's LocationManager (its GPS and network providers, where enabled);
 * used where Google Play services are missing.
 */
public class LocationServiceAndroidImpl implements LocationService {

    private final LocationManager locationManager;
    private final Set<LocationListener> listeners = new HashSet<>();

    public LocationServiceAndroidImpl(Collect collect) {
        locationManager = (LocationManager) collect.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public boolean usingLegacyAPI() {
        return true;
    }

    @Override
    public void shutdown() {
        for (LocationListener listener : listeners) {
            locationManager.removeUpdates(listener);
        }
        listeners.clear();
    }

    // the app asks for the location permissions when it starts
    @SuppressLint("MissingPermission")
    @Override
    public void requestLocationUpdates(LocationListener listener) {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
            }
        }
        listeners.add(listener);
    }

    @Override
    public void removeLocationUpdates(LocationListener listener) {
        locationManager.removeUpdates(listener);
        listeners.remove(listener);
    }
}
