// Stand-in for Google Play services' Nearby Connections API (not served by the registry): an in-process
// replacement, see Nearby.java.
package com.google.android.gms.nearby.connection;

public abstract class EndpointDiscoveryCallback {

    public abstract void onEndpointFound(String endpointId, DiscoveredEndpointInfo info);

    public abstract void onEndpointLost(String endpointId);
}
