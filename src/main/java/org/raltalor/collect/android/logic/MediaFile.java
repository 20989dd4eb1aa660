package org.raltalor.collect.android.logic;

/**
 * A media file listed in a form's manifest: its name, where to download it and, for an
 * enumerators dataset, the id format options that come with it.
 */
public class MediaFile {

    private final String filename;

    private final String downloadUrl;

    private final String idFormatOptions;

    public MediaFile(String filename, String downloadUrl, String idFormatOptions) {
        this.filename = filename;
        this.downloadUrl = downloadUrl;
        this.idFormatOptions = idFormatOptions;
    }

    public String getFilename() {
        return filename;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getIdFormatOptions() {
        return idFormatOptions;
    }
}
