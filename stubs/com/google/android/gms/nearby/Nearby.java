// Stand-in for Google Play services' Nearby Connections API (not served by the registry): an
// in-process replacement in which endpoints of the same process find each other through one shared
// ConnectionsClient, and payloads are handed over in memory. Only the members the app calls.
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.connection.ConnectionsClient;

public final class Nearby {

    private static final ConnectionsClient CLIENT = new ConnectionsClient();

    private Nearby() {
    }

    public static ConnectionsClient getConnectionsClient(Context context) {
        return CLIENT;
    }
}
