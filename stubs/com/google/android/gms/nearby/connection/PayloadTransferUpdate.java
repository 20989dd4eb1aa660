// Stand-in for Google Play services' Nearby Connections API (not served by the registry): an in-process
// replacement, see Nearby.java.
package com.google.android.gms.nearby.connection;

public class PayloadTransferUpdate {

    private final long payloadId;
    private final int status;
    private final long totalBytes;

    public PayloadTransferUpdate(long payloadId, int status, long totalBytes) {
        this.payloadId = payloadId;
        this.status = status;
        this.totalBytes = totalBytes;
    }

    public long getPayloadId() {
        return payloadId;
    }

    public int getStatus() {
        return status;
    }

    public long getBytesTransferred() {
        return status == Status.SUCCESS ? totalBytes : 0;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public @interface Status {
        int SUCCESS = 1;
        int FAILURE = 2;
        int CANCELED = 4;
    }
}
