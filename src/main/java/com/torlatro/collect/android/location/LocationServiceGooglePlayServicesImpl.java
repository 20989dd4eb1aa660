package com.torlatro.collect.android.location;

import android.annotation.SuppressLint;
import android.location.LocationListener;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.HashMap;
import java.util.Map;

import org.raltalor.collect.android.application.Collect;

/**
 * Locations from Google Play services' fused location provider.
 */
public class LocationServiceGooglePlayServicesImpl implements LocationService {

    private final FusedLocationProviderClient client;
    private final Map<LocationListener, LocationCallback> callbacks = new HashMap<>();

    public LocationServiceGooglePlayServicesImpl(Collect collect) {
        client = LocationServices.getFusedLocationProviderClient(collect);
    }

    @Override
    public boolean usingLegacyAPI() {
        return false;
    }

    @Override
    public void shutdown() {
        for (LocationCallback callback : callbacks.values()) {
            client.removeLocationUpdates(callback);
        }
        callbacks.clear();
    }

    // the app asks for the location permissions when it starts
    @SuppressLint("MissingPermission")
    @Override
    public void requestLocationUpdates(final LocationListener listener) {
        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                listener.onLocationChanged(result.getLastLocation());
            }
        };
        callbacks.put(listener, callback);
        client.requestLocationUpdates(new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000).build(),
                callback, Looper.getMainLooper());
    }

    @Override
    public void removeLocationUpdates(LocationListener listener) {
        LocationCallback callback = callbacks.remove(listener);
        if (callback != null) {
            client.removeLocationUpdates(callback);
        }
    }
}
