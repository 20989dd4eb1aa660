package com.torlatro.collect.android.nearby;

/**
 * A control message of the offline case transfer, sent as JSON. Status: 0 hello, 1 chunk sent, 2
 * all sent, 3 failure, 4 dataset missing, 5 ready, 6 processing, 7 completed, 8 resume, 9 server
 * mismatch.
 */
public class TransferPayload {

    private int status;
    private long totalSize;
    private long uploadedSize;
    private String serverName;
    private String datasetId;
    private transient NearbyConnectionService.Endpoint endpoint;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getUploadedSize() {
        return uploadedSize;
    }

    public void setUploadedSize(long uploadedSize) {
        this.uploadedSize = uploadedSize;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(String datasetId) {
        this.datasetId = datasetId;
    }

    /**
     * The device at the other end; kept on this device only, not sent.
     */
    public NearbyConnectionService.Endpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(NearbyConnectionService.Endpoint endpoint) {
        this.endpoint = endpoint;
    }
}
