// Stand-in for Google Play services' Nearby Connections API (not served by the registry): an in-process
// replacement, see Nearby.java.
package com.google.android.gms.nearby.connection;

public final class Strategy {

    public static final Strategy P2P_STAR = new Strategy();

    private Strategy() {
    }
}
