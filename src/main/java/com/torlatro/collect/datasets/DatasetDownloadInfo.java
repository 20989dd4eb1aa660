package com.torlatro.collect.datasets;

import org.raltalor.collect.android.logic.MediaFile;

/**
 * A dataset to download the legacy way: its id, its server and the form media file it comes as.
 */
public class DatasetDownloadInfo {

    private final String datasetId;

    private final String serverName;

    private final MediaFile mediaFile;

    public DatasetDownloadInfo(String datasetId, String serverName, MediaFile mediaFile) {
        this.datasetId = datasetId;
        this.serverName = serverName;
        this.mediaFile = mediaFile;
    }

    public String getDatasetId() {
        return datasetId;
    }

    public String getServerName() {
        return serverName;
    }

    public MediaFile getMediaFile() {
        return mediaFile;
    }
}
