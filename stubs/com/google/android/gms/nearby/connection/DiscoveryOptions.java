// Stand-in for Google Play services' Nearby Connections API (not served by the registry): an in-process
// replacement, see Nearby.java.
package com.google.android.gms.nearby.connection;

public final class DiscoveryOptions {

    public static final class Builder {

        /**
         * The in-process client connects endpoints the same way whatever the strategy.
         */
        public Builder setStrategy(Strategy strategy) {
            return this;
        }

        public DiscoveryOptions build() {
            return new DiscoveryOptions();
        }
    }
}
