package org.raltalor.collect.android.application.phone;

import android.os.Build;
import android.telecom.Call;

/**
 * This class represents an on going phone call. It has a CallInfo containing
 * the call status and duration.
 */
public class OnGoingCall {

    private Call callHandler;

    private String phoneNumber;

    public OnGoingCall(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }


    /**
     * The number is left null when the call has no details or no handle. For a tel: handle, the
     * scheme-specific part is the dialled number.
     */
    public OnGoingCall(Call callHandler) {
        this.callHandler = callHandler;

        if (callHandler.getDetails() != null && callHandler.getDetails().getHandle() != null) {
            this.phoneNumber = callHandler.getDetails().getHandle().getSchemeSpecificPart();
        }
    }

    /**
     * Hang up the on going phone call.
     */
    public void hangUp() {
        this.callHandler.disconnect();
    }

    /**
     * Get updated information about the on going call
     *
     * @return CallInfo with status and duration in seconds.
     */
    public CallInfo getCallInfo() {
        // Returns null below API 23. It also returns null for a call built only from a phone
        // number, because there is no handle to query.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }

        if (this.callHandler == null) {
            return null;
        }

        CallInfo callInfo = new CallInfo();
        callInfo.setStatus(this.callHandler.getState());

        long durationMillis;
        // From API 26 the duration counts from call creation, so it includes dialling and ringing
        // time. Earlier versions count from connection, and give 0 until the call connects.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            durationMillis = System.currentTimeMillis() - this.callHandler.getDetails().getCreationTimeMillis();
        } else {
            long connectTimeMillis = this.callHandler.getDetails().getConnectTimeMillis();
            durationMillis = connectTimeMillis == 0 ? 0 : System.currentTimeMillis() - connectTimeMillis;
        }
        // Integer division truncates, so 2999 ms becomes 2 seconds.
        callInfo.setDurationInSeconds(durationMillis / 1000);

        return callInfo;
    }

    public Call getCallHandler() {
        return callHandler;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
