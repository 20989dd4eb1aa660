// Stand-in for Google Play services' Nearby Connections API (not served by the registry): an
// in-process replacement in which endpoints of the same process find each other through one shared
// ConnectionsClient, and payloads are handed over in memory. Only the members the app calls, and
// the device hook below.
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.connection.ConnectionsClient;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

public final class Nearby {

    private static final ConnectionsClient CLIENT = new ConnectionsClient();

    /**
     * The device now acting, as the runner of its callbacks: an endpoint is on the device that
     * started it, and its callbacks run on that device. The process is one device; a test that
     * makes it play two sets this.
     */
    public static Supplier<Executor> device = () -> Runnable::run;

    private Nearby() {
    }

    public static ConnectionsClient getConnectionsClient(Context context) {
        return CLIENT;
    }
}
