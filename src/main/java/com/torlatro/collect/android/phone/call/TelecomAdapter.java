package com.torlatro.collect.android.phone.call;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.InCallService;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.util.PhoneCallUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.application.phone.PhoneCallManager;

/**
 * The in-call screens' commands to the system: calls are placed through the TelecomManager and
 * answered, held, merged or ended through the system's calls; mute and the audio route go through
 * the in-call service while the system has it bound.
 */
public class TelecomAdapter {

    /**
     * Intent extra of a call placed by the app itself: SCTOInCallService then leaves the screen as
     * it is.
     */
    private static final String IN_APP_CALL = "IN_APP_CALL";

    private static final TelecomAdapter INSTANCE = new TelecomAdapter();

    private InCallService inCallService;
    private String lastDialedPhoneNumber;

    public static TelecomAdapter getInstance() {
        return INSTANCE;
    }

    public void setInCallService(InCallService inCallService) {
        this.inCallService = inCallService;
    }

    public void clearInCallService() {
        this.inCallService = null;
    }

    /**
     * Places a call with the label to show instead of the number (blank for none). A call dialled
     * on the keypad or asked for by a field plug-in goes into the open form's phone call log, as
     * added when another call is in progress (the system holds it).
     */
    public void placeCall(String phoneNumber, String phoneLabel, boolean dialedManually, boolean viaFieldPlugin) {
        if (StringUtils.isBlank(phoneNumber)) {
            return;
        }
        boolean otherCall = CallList.getInstance().getFirstCall() != null;
        Bundle callExtras = new Bundle();
        callExtras.putBoolean(IN_APP_CALL, true);
        callExtras.putString(PhoneCallManager.PHONE_NUMBER_LABEL_ATTRIBUTE_NAME, phoneLabel);
        Bundle extras = new Bundle();
        extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, callExtras);
        TelecomManager telecomManager = (TelecomManager) Collect.getInstance().getSystemService(Context.TELECOM_SERVICE);
        telecomManager.placeCall(Uri.fromParts("tel", phoneNumber, null), extras);
        lastDialedPhoneNumber = phoneNumber;

        FormController formController = Collect.getInstance().getFormController();
        if (formController == null) {
            return;
        }
        if (viaFieldPlugin) {
            PhoneCallUtils.addLogEntry(formController, otherCall ? PhoneCallUtils.EVENT_CALL_ADDED_VIA_FIELD_PLUGIN
                    : PhoneCallUtils.EVENT_CALL_STARTED_VIA_FIELD_PLUGIN, phoneNumber);
        } else if (dialedManually) {
            PhoneCallUtils.addLogEntry(formController, otherCall ? PhoneCallUtils.EVENT_CALL_ADDED_MANUALLY_DIALED
                    : PhoneCallUtils.EVENT_CALL_STARTED_MANUALLY_DIALED, phoneNumber);
        }
    }

    public String getLastDialedPhoneNumber() {
        return lastDialedPhoneNumber;
    }

    public void answerCall(String callId) {
        android.telecom.Call call = getTelecomCall(callId);
        if (call != null) {
            call.answer(VideoProfile.STATE_AUDIO_ONLY);
        }
    }

    public void rejectCall(String callId) {
        android.telecom.Call call = getTelecomCall(callId);
        if (call != null) {
            call.reject(false, null);
        }
    }

    public void disconnectCall(String callId) {
        android.telecom.Call call = getTelecomCall(callId);
        if (call != null) {
            call.disconnect();
        }
    }

    public void holdCall(String callId) {
        android.telecom.Call call = getTelecomCall(callId);
        if (call != null) {
            call.hold();
        }
    }

    public void unholdCall(String callId) {
        android.telecom.Call call = getTelecomCall(callId);
        if (call != null) {
            call.unhold();
        }
    }

    /**
     * Merges the call with the first call it can be conferenced with, or, where the network
     * keeps the conference itself, merges its conference; the form's log notes it.
     */
    public void merge(String callId) {
        android.telecom.Call call = getTelecomCall(callId);
        if (call == null) {
            return;
        }
        List<android.telecom.Call> conferenceable = call.getConferenceableCalls();
        if (!conferenceable.isEmpty()) {
            call.conference(conferenceable.get(0));
        } else {
            call.mergeConference();
        }
        FormController formController = Collect.getInstance().getFormController();
        if (formController != null) {
            PhoneCallUtils.addLogEntry(formController, PhoneCallUtils.EVENT_CALLS_MERGED, null);
        }
    }

    public void separateCall(String callId) {
        android.telecom.Call call = getTelecomCall(callId);
        if (call != null) {
            call.splitFromConference();
        }
    }

    public void playDtmfTone(String callId, char digit) {
        android.telecom.Call call = getTelecomCall(callId);
        if (call != null) {
            call.playDtmfTone(digit);
            call.stopDtmfTone();
        }
    }

    public void mute(boolean shouldMute) {
        if (inCallService != null) {
            inCallService.setMuted(shouldMute);
        }
    }

    /**
     * One of the CallAudioState.ROUTE_* values.
     */
    public void setAudioRoute(int route) {
        if (inCallService != null) {
            inCallService.setAudioRoute(route);
        }
    }

    private static android.telecom.Call getTelecomCall(String callId) {
        Call call = CallList.getInstance().getCallById(callId);
        return call != null ? call.getTelecommCall() : null;
    }
}
