// Stand-in for Google Play services' Nearby Connections API (not served by the registry): an in-process
// replacement, see Nearby.java.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.Status;

public class ConnectionResolution {

    private final Status status;

    public ConnectionResolution(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
