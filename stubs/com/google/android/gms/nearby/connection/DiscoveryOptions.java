// Stand-in for Google Play services' Nearby Connections API (not served by the registry): an in-process
// replacement, see Nearby.java.
package com.google.android.gms.nearby.connection;

public final class DiscoveryOptions {

    private final Strategy strategy;

    private DiscoveryOptions(Strategy strategy) {
        this.strategy = strategy;
    }

    public Strategy getStrategy() {
        return strategy;
    }

    public static final class Builder {

        private Strategy strategy = Strategy.P2P_CLUSTER;

        public Builder setStrategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public DiscoveryOptions build() {
            return new DiscoveryOptions(strategy);
        }
    }
}
