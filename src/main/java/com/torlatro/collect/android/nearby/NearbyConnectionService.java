package com.torlatro.collect.android.nearby;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Offline transfer of cases between devices over Nearby Connections. The screen using it
 * (NearByServiceListener) names the device, the strategy and the service; the service checks
 * Google Play services and the permissions, advertises (the receiving device) or discovers (the
 * sending one), keeps the discovered, pending and connected endpoints, and reports through the
 * listeners set on it. Out of discovery mode, newly found devices are kept but not reported.
 * Each screen has its own service, with its own listeners and endpoints.
 */
public class NearbyConnectionService {

    public static final int PERMISSIONS_REQUEST_CODE = 1017;

    private final ConnectionsClient connectionsClient;

    private final Map<String, Endpoint> discoveredEndpoints = new LinkedHashMap<>();
    private final Map<String, Endpoint> pendingConnections = new LinkedHashMap<>();
    private final Map<String, Endpoint> connectedEndpoints = new LinkedHashMap<>();

    private NearByServiceListener nearByServiceListener;
    private NearbyAdvertisingListener nearbyAdvertisingListener;
    private NearbyDiscoveringListener nearbyDiscoveringListener;
    private NearbyConnectionListener nearbyConnectionListener;
    private NearbyEndpointListener nearbyEndpointListener;
    private NearbyDataListener nearbyDataListener;

    private boolean discovering = false;
    private boolean discoveryMode = true;

    private NearbyConnectionService(Context context) {
        connectionsClient = Nearby.getConnectionsClient(context.getApplicationContext());
    }

    /**
     * The service of a screen that is being created.
     */
    public static NearbyConnectionService getInstance(Activity activity) {
        return new NearbyConnectionService(activity);
    }

    /**
     * Tells the service listener whether Google Play services are usable, with the installed
     * and the required version.
     */
    public void verifyGooglePlayServicesStatus(Activity activity, boolean advertiser) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        String installedVersion;
        try {
            installedVersion = activity.getPackageManager().getPackageInfo(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            installedVersion = null;
        }
        nearByServiceListener.onGooglePlayServicesVerified(status, installedVersion,
                String.valueOf(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE));
    }

    private static String[] requiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.NEARBY_WIFI_DEVICES};
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * Asks for the permissions Nearby Connections needs, or reports at once that they are granted.
     */
    public void requestPermissions(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : requiredPermissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            nearByServiceListener.onPermissionsGranted(true);
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
        }
    }

    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != PERMISSIONS_REQUEST_CODE) {
            return;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        nearByServiceListener.onPermissionsGranted(granted);
    }

    public void startAdvertising() {
        connectionsClient.startAdvertising(nearByServiceListener.getName(), nearByServiceListener.getServiceId(), connectionLifecycleCallback,
                        new AdvertisingOptions.Builder().setStrategy(nearByServiceListener.getStrategy()).build())
                .addOnSuccessListener(unused -> {
                    if (nearbyAdvertisingListener != null) {
                        nearbyAdvertisingListener.onAdvertisingStarted();
                    }
                })
                .addOnFailureListener(e -> {
                    if (nearbyAdvertisingListener != null) {
                        nearbyAdvertisingListener.onAdvertisingFailed(e);
                    }
                });
    }

    public void stopAdvertising() {
        connectionsClient.stopAdvertising();
    }

    public void startDiscovering() {
        discoveredEndpoints.clear();
        connectionsClient.startDiscovery(nearByServiceListener.getServiceId(), endpointDiscoveryCallback,
                        new DiscoveryOptions.Builder().setStrategy(nearByServiceListener.getStrategy()).build())
                .addOnSuccessListener(unused -> {
                    discovering = true;
                    if (nearbyDiscoveringListener != null) {
                        nearbyDiscoveringListener.onDiscoveryStarted();
                    }
                })
                .addOnFailureListener(e -> {
                    if (nearbyDiscoveringListener != null) {
                        nearbyDiscoveringListener.onDiscoveryFailed(e);
                    }
                });
    }

    public void stopDiscovering() {
        discovering = false;
        connectionsClient.stopDiscovery();
    }

    public boolean isDiscovering() {
        return discovering && discoveryMode;
    }

    public void setDiscoveryMode(boolean discoveryMode) {
        this.discoveryMode = discoveryMode;
    }

    public Collection<Endpoint> getDiscoveredEndpoints() {
        return discoveredEndpoints.values();
    }

    public void connectToEndpoint(Endpoint endpoint) {
        connectionsClient.requestConnection(nearByServiceListener.getName(), endpoint.getId(), connectionLifecycleCallback)
                .addOnFailureListener(e -> {
                    if (nearbyConnectionListener != null) {
                        nearbyConnectionListener.onConnectionFailed(endpoint);
                    }
                });
    }

    public void acceptConnection(Endpoint endpoint) {
        connectionsClient.acceptConnection(endpoint.getId(), payloadCallback);
    }

    public void rejectConnection(Endpoint endpoint) {
        connectionsClient.rejectConnection(endpoint.getId());
    }

    public void send(Payload payload, String endpointId) {
        connectionsClient.sendPayload(endpointId, payload);
    }

    public void disconnectFromAllEndpoints() {
        for (Endpoint endpoint : new ArrayList<>(connectedEndpoints.values())) {
            connectionsClient.disconnectFromEndpoint(endpoint.getId());
        }
        connectedEndpoints.clear();
    }

    public void stopAllEndpoints() {
        connectionsClient.stopAllEndpoints();
        discovering = false;
        discoveredEndpoints.clear();
        pendingConnections.clear();
        connectedEndpoints.clear();
    }

    public Collection<Endpoint> getPendingConnections() {
        return pendingConnections.values();
    }

    public Collection<Endpoint> getConnectedEndpoints() {
        return connectedEndpoints.values();
    }

    private final EndpointDiscoveryCallback endpointDiscoveryCallback = new EndpointDiscoveryCallback() {
        @Override
        public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
            Endpoint endpoint = new Endpoint(endpointId, info.getEndpointName());
            discoveredEndpoints.put(endpointId, endpoint);
            if (discoveryMode && nearbyEndpointListener != null) {
                nearbyEndpointListener.onEndpointDiscovered(endpoint);
            }
        }

        @Override
        public void onEndpointLost(String endpointId) {
            Endpoint endpoint = discoveredEndpoints.remove(endpointId);
            if (endpoint != null && nearbyEndpointListener != null) {
                nearbyEndpointListener.onEndpointLost(endpoint);
            }
        }
    };

    private final ConnectionLifecycleCallback connectionLifecycleCallback = new ConnectionLifecycleCallback() {
        @Override
        public void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo) {
            Endpoint endpoint = new Endpoint(endpointId, connectionInfo.getEndpointName());
            pendingConnections.put(endpointId, endpoint);
            if (nearbyConnectionListener != null) {
                nearbyConnectionListener.onConnectionInitiated(endpoint, connectionInfo);
            }
        }

        @Override
        public void onConnectionResult(String endpointId, ConnectionResolution resolution) {
            Endpoint endpoint = pendingConnections.remove(endpointId);
            if (endpoint == null) {
                return;
            }
            if (resolution.getStatus().isSuccess()) {
                connectedEndpoints.put(endpointId, endpoint);
                if (nearbyEndpointListener != null) {
                    nearbyEndpointListener.onEndpointConnected(endpoint);
                }
            } else if (nearbyConnectionListener != null) {
                nearbyConnectionListener.onConnectionFailed(endpoint);
            }
        }

        @Override
        public void onDisconnected(String endpointId) {
            Endpoint endpoint = connectedEndpoints.remove(endpointId);
            if (endpoint != null && nearbyEndpointListener != null) {
                nearbyEndpointListener.onEndpointDisconnected(endpoint);
            }
        }
    };

    private final PayloadCallback payloadCallback = new PayloadCallback() {
        @Override
        public void onPayloadReceived(String endpointId, Payload payload) {
            if (nearbyDataListener != null) {
                nearbyDataListener.onReceive(connectedEndpoints.get(endpointId), payload);
            }
        }

        @Override
        public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {
            if (nearbyDataListener != null) {
                nearbyDataListener.onTransferUpdate(connectedEndpoints.get(endpointId), update);
            }
        }
    };

    public void setNearByServiceListener(NearByServiceListener listener) {
        nearByServiceListener = listener;
    }

    public void setNearbyAdvertisingListener(NearbyAdvertisingListener listener) {
        nearbyAdvertisingListener = listener;
    }

    public void setNearbyDiscoveringListener(NearbyDiscoveringListener listener) {
        nearbyDiscoveringListener = listener;
    }

    public void setNearbyConnectionListener(NearbyConnectionListener listener) {
        nearbyConnectionListener = listener;
    }

    public void setNearbyEndpointListener(NearbyEndpointListener listener) {
        nearbyEndpointListener = listener;
    }

    public void setNearbyDataListener(NearbyDataListener listener) {
        nearbyDataListener = listener;
    }

    /**
     * A device at the other end, by its Nearby endpoint id and its advertised name.
     */
    public static class Endpoint {

        private final String id;
        private final String name;

        public Endpoint(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Endpoint && id.equals(((Endpoint) o).id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id);
        }
    }

    public interface NearByServiceListener {
        String getName();

        Strategy getStrategy();

        String getServiceId();

        void onGooglePlayServicesVerified(int status, String playServicesVersion, String requiredVersion);

        void onPermissionsGranted(boolean status);
    }

    public interface NearbyAdvertisingListener {
        void onAdvertisingStarted();

        void onAdvertisingFailed(Exception e);
    }

    public interface NearbyDiscoveringListener {
        void onDiscoveryStarted();

        void onDiscoveryFailed(Exception e);
    }

    public interface NearbyConnectionListener {
        void onConnectionInitiated(Endpoint endpoint, ConnectionInfo connectionInfo);

        void onConnectionFailed(Endpoint endpoint);
    }

    public interface NearbyEndpointListener {
        void onEndpointDiscovered(Endpoint endpoint);

        void onEndpointLost(Endpoint endpoint);

        void onEndpointConnected(Endpoint endpoint);

        void onEndpointDisconnected(Endpoint endpoint);
    }

    public interface NearbyDataListener {
        void onReceive(Endpoint endpoint, Payload payload);

        void onTransferUpdate(Endpoint endpoint, PayloadTransferUpdate payloadTransferUpdate);
    }
}
