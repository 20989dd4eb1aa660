package org.raltalor.collect.android.application.phone;

/**
 * State (android.telecom.Call.STATE_*) and duration of an on-going call.
 */
public class CallInfo {

    private int status;

    private long durationInSeconds;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getDurationInSeconds() {
        return durationInSeconds;
    }

    public void setDurationInSeconds(long durationInSeconds) {
        this.durationInSeconds = durationInSeconds;
    }
}
