// Stand-in for Google Play services' Nearby Connections API (not served by the registry): an in-process
// replacement, see Nearby.java.
package com.google.android.gms.nearby.connection;

public class ConnectionInfo {

    private final String endpointName;
    private final boolean incomingConnection;

    public ConnectionInfo(String endpointName, boolean incomingConnection) {
        this.endpointName = endpointName;
        this.incomingConnection = incomingConnection;
    }

    public String getEndpointName() {
        return endpointName;
    }

    public boolean isIncomingConnection() {
        return incomingConnection;
    }
}
