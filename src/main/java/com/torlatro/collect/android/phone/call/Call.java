package com.torlatro.collect.android.phone.call;

import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.application.phone.PhoneCallManager;

/**
 * One call of the system's in-call service as the in-call screens see it: its id in CallList, its
 * state in the app's own numbering (STATE_*), and the number and label it shows. The label is the
 * one the app placed the call with (the "phone_number_label" extra); it replaces the number on
 * screen, as for a hidden number.
 */
public class Call {

    public static final int STATE_DIALING = 1;
    public static final int STATE_ACTIVE = 3;
    public static final int STATE_INCOMING = 4;
    public static final int STATE_ONHOLD = 8;
    public static final int STATE_DISCONNECTING = 9;
    public static final int STATE_DISCONNECTED = 10;

    private final String id;
    private final android.telecom.Call telecomCall;

    /**
     * The state CallList saw last, to tell which state a change comes from.
     */
    int lastState;

    Call(String id, android.telecom.Call telecomCall) {
        this.id = id;
        this.telecomCall = telecomCall;
        this.lastState = getState();
    }

    public String getId() {
        return id;
    }

    public android.telecom.Call getTelecommCall() {
        return telecomCall;
    }

    /**
     * New, connecting and dialing calls, and calls waiting for a phone account, all count as
     * dialing.
     */
    public int getState() {
        switch (telecomCall.getState()) {
            case android.telecom.Call.STATE_RINGING:
                return STATE_INCOMING;
            case android.telecom.Call.STATE_ACTIVE:
                return STATE_ACTIVE;
            case android.telecom.Call.STATE_HOLDING:
                return STATE_ONHOLD;
            case android.telecom.Call.STATE_DISCONNECTING:
                return STATE_DISCONNECTING;
            case android.telecom.Call.STATE_DISCONNECTED:
                return STATE_DISCONNECTED;
            default:
                return STATE_DIALING;
        }
    }

    public boolean isConferenceCall() {
        return telecomCall.getDetails() != null
                && telecomCall.getDetails().hasProperty(android.telecom.Call.Details.PROPERTY_CONFERENCE);
    }

    /**
     * The ids of the calls merged into this conference, in the system's order.
     */
    public List<String> getChildCallIds() {
        List<String> ids = new ArrayList<>();
        for (android.telecom.Call child : telecomCall.getChildren()) {
            Call call = CallList.getInstance().getCall(child);
            if (call != null) {
                ids.add(call.getId());
            }
        }
        return ids;
    }

    /**
     * The dialled or calling number, null when the network hides it.
     */
    public String getPhoneNumber() {
        Uri handle = telecomCall.getDetails() != null ? telecomCall.getDetails().getHandle() : null;
        return handle != null ? handle.getSchemeSpecificPart() : null;
    }

    public String getPhoneLabel() {
        Bundle extras = telecomCall.getDetails() != null ? telecomCall.getDetails().getIntentExtras() : null;
        return extras != null ? extras.getString(PhoneCallManager.PHONE_NUMBER_LABEL_ATTRIBUTE_NAME) : null;
    }

    public String getPhoneNumberOrLabel() {
        return StringUtils.isNotBlank(getPhoneLabel()) ? getPhoneLabel() : StringUtils.defaultString(getPhoneNumber());
    }

    /**
     * When the call connected, 0 before.
     */
    long getConnectTimeMillis() {
        return telecomCall.getDetails() != null ? telecomCall.getDetails().getConnectTimeMillis() : 0;
    }
}
