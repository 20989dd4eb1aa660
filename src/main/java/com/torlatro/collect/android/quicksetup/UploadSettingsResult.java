package com.torlatro.collect.android.quicksetup;

/**
 * The outcome of SettingsUploadTask: the HTTP status (0 for a local failure, 4171 when a dedicated
 * workspace is required) and the message to show, if any.
 */
public class UploadSettingsResult {

    private final int statusCode;
    private final String errorMessage;

    public UploadSettingsResult(int statusCode, String errorMessage) {
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
