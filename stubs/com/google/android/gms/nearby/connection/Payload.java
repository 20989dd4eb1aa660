// Stand-in for Google Play services' Nearby Connections API (not served by the registry): an in-process
// replacement, see Nearby.java.
package com.google.android.gms.nearby.connection;

import java.util.concurrent.atomic.AtomicLong;

public class Payload {

    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private final long id;
    private final byte[] bytes;

    private Payload(byte[] bytes) {
        this.id = NEXT_ID.getAndIncrement();
        this.bytes = bytes;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(bytes);
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return Type.BYTES;
    }

    public byte[] asBytes() {
        return bytes;
    }

    public @interface Type {
        int BYTES = 1;
    }
}
