package com.torlatro.collect.android.phone.call;

import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.util.PhoneCallUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.application.Collect;

/**
 * The calls the system's in-call service holds, fed by SCTOInCallService. It follows each call's
 * state, tells its listeners (the in-call screens) of every change and writes into the open form's
 * phone call log when an outgoing call connects and when a call ends while another one goes on.
 */
public class CallList {

    public interface Listener {
        void onCallListChange();
    }

    private static final CallList INSTANCE = new CallList();

    /**
     * The order in which getFirstCall picks the call the screens show first.
     */
    private static final int[] FIRST_CALL_STATES = {Call.STATE_INCOMING, Call.STATE_DIALING, Call.STATE_ACTIVE,
            Call.STATE_ONHOLD, Call.STATE_DISCONNECTING};

    private final List<Call> calls = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private Call lastEndedCall;
    private int lastCallId;

    private final android.telecom.Call.Callback callback = new android.telecom.Call.Callback() {
        @Override
        public void onStateChanged(android.telecom.Call telecomCall, int state) {
            Call call = getCall(telecomCall);
            if (call != null) {
                if (call.lastState == Call.STATE_DIALING && call.getState() == Call.STATE_ACTIVE) {
                    addLogEntry(PhoneCallUtils.EVENT_CALL_CONNECTED, call);
                }
                call.lastState = call.getState();
            }
            notifyListeners();
        }

        @Override
        public void onDetailsChanged(android.telecom.Call telecomCall, android.telecom.Call.Details details) {
            notifyListeners();
        }

        @Override
        public void onChildrenChanged(android.telecom.Call telecomCall, List<android.telecom.Call> children) {
            notifyListeners();
        }
    };

    public static CallList getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void onCallAdded(android.telecom.Call telecomCall) {
        calls.add(new Call(String.valueOf(++lastCallId), telecomCall));
        telecomCall.registerCallback(callback);
        notifyListeners();
    }

    /**
     * A call with a number is kept as the last ended one, for redial.
     */
    public void onCallRemoved(android.telecom.Call telecomCall) {
        Call call = getCall(telecomCall);
        if (call == null) {
            return;
        }
        calls.remove(call);
        telecomCall.unregisterCallback(callback);
        if (StringUtils.isNotBlank(call.getPhoneNumber())) {
            lastEndedCall = call;
        }
        if (telecomCall.getParent() == null && getFirstCall() != null) {
            addLogEntry(PhoneCallUtils.EVENT_CALL_ENDED_OTHER_RESUMED, call);
        }
        notifyListeners();
    }

    /**
     * The call to show first: a ringing one, else one being dialled, else the active one, else a
     * held one. Calls merged into a conference are left to the conference.
     */
    public Call getFirstCall() {
        for (int state : FIRST_CALL_STATES) {
            Call call = getCallWithState(state, null);
            if (call != null) {
                return call;
            }
        }
        return null;
    }

    public Call getActiveCall() {
        return getCallWithState(Call.STATE_ACTIVE, null);
    }

    /**
     * A held call other than the first one.
     */
    public Call getBackgroundCall() {
        return getCallWithState(Call.STATE_ONHOLD, getFirstCall());
    }

    public Call getLastEndedCall() {
        return lastEndedCall;
    }

    public Call getCallById(String id) {
        for (Call call : calls) {
            if (call.getId().equals(id)) {
                return call;
            }
        }
        return null;
    }

    Call getCall(android.telecom.Call telecomCall) {
        for (Call call : calls) {
            if (call.getTelecommCall() == telecomCall) {
                return call;
            }
        }
        return null;
    }

    private Call getCallWithState(int state, Call except) {
        for (Call call : calls) {
            if (call != except && call.getTelecommCall().getParent() == null && call.getState() == state) {
                return call;
            }
        }
        return null;
    }

    private void notifyListeners() {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onCallListChange();
        }
    }

    private static void addLogEntry(int event, Call call) {
        FormController formController = Collect.getInstance().getFormController();
        if (formController != null) {
            PhoneCallUtils.addLogEntry(formController, event, call.getPhoneNumber());
        }
    }
}
