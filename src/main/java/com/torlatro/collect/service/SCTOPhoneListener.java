/*
 * Adapts PhoneStateListener to a CallStateListener: each call-state change and its number go to
 * the listener given in the constructor before the superclass handler runs.
 */
package com.torlatro.collect.service;

import android.telephony.PhoneStateListener;

public class SCTOPhoneListener extends PhoneStateListener {
    private CallStateListener callStateListener;

    public SCTOPhoneListener(final CallStateListener callStateListener) {

        this.callStateListener = callStateListener;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        callStateListener.onCallStateListener(state, incomingNumber);
        super.onCallStateChanged(state, incomingNumber);
    }
}
