package com.torlatro.collect.common.utils;

import org.kxml2.kdom.Document;

/**
 * Holds a success/failure result for fetching a document.
 *
 */
public class DocumentFetchResult {
    public final String errorMessage;
    public final Document doc;
    public final boolean isOpenRosaResponse;
    public String serverVersion;
    public String serverHostName;
    public final int responseCode;

    // if this isn't null, the task succeeded.

    public DocumentFetchResult(Document doc, boolean isOR, String serverVersion, String serverHostName, int responseCode) {
        this.responseCode = responseCode;
        errorMessage = null;
        this.doc = doc;
        this.isOpenRosaResponse = isOR;
        this.serverVersion = serverVersion;
        this.serverHostName = serverHostName;
    }

    // if this isn't null, the task failed.
    public DocumentFetchResult(String errorMessage, int responseCode) {
        this.responseCode = responseCode;
        this.errorMessage = errorMessage;
        doc = null;
        isOpenRosaResponse = false;
    }
}
