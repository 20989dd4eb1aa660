package org.raltalor.collect.android.application.phone;

import android.telecom.Call;
import android.util.Log;

import org.apache.commons.lang3.StringUtils;

/**
 * Singleton class used to monitor phone calls.
 * It 'holds' the new {OnGoingCall} each time that a call is made.
 */
public final class PhoneCallManager {

    public static final String PHONE_NUMBER_LABEL_ATTRIBUTE_NAME = "phone_number_label";

    private static final String TAG = "PhoneCallManager";

    private static OnGoingCall onGoingCallByEvent;

    private static OnGoingCall inCallServiceOnGoingCall;

    /**
     * A blank number falls back to the in-call service's number, which can itself be null. Ending
     * a call clears only the event-based call.
     */
    public static void setOnGoingCallByEvent(boolean isCallInProgress, String phoneNumber) {
        // If the phone number is blank, we use the phone number of the in-call service's on-going call.
        if (!isCallInProgress) {
            onGoingCallByEvent = null;
            Log.i(TAG, "No on-going calls.");
        } else {
            if (StringUtils.isBlank(phoneNumber) && inCallServiceOnGoingCall != null) {
                phoneNumber = inCallServiceOnGoingCall.getPhoneNumber();
            }
            onGoingCallByEvent = new OnGoingCall(phoneNumber);
            Log.i(TAG, "New on-going call. Phone number: " + phoneNumber);
        }
    }

    /**
     * A null call clears the in-call service call.
     */
    public static void setInCallServiceOnGoingCall(Call call) {
        if (call == null) {
            inCallServiceOnGoingCall = null;
        } else {
            inCallServiceOnGoingCall = new OnGoingCall(call);
        }
    }

    /**
     * Only the event-based call counts here, and the in-call service call is ignored. The two
     * calls are set independently.
     */
    public static boolean isCallInProgress() {
        return getOnGoingCallByEvent() != null;
    }

    public static String getCallInProgressPhoneNumber() {
        return onGoingCallByEvent != null ? onGoingCallByEvent.getPhoneNumber() : null;
    }

    public static OnGoingCall getInCallServiceOnGoingCall() {
        return inCallServiceOnGoingCall;
    }

    public static OnGoingCall getOnGoingCallByEvent() {
        return onGoingCallByEvent;
    }
}
