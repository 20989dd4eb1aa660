/*
 * An Android telecom InCallService that passes call events on to the app's call-handling
 * singletons. Each added call becomes the PhoneCallManager ongoing call and joins CallList.
 * Ringing calls open IncomingCallActivity; other calls open SplashScreenActivity unless their
 * extras carry IN_APP_CALL. On removal, the ongoing call falls back to CallList's first remaining
 * call, or null. Binding registers this service with TelecomAdapter and sets up
 * InCallScreenManager, and unbinding clears both.
 */
package com.torlatro.collect.service;

import android.content.Intent;
import android.os.IBinder;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;
import android.util.Log;

import com.torlatro.collect.android.activities.IncomingCallActivity;
import com.torlatro.collect.android.phone.call.AudioModeProvider;
import com.torlatro.collect.android.phone.call.CallList;
import com.torlatro.collect.android.phone.call.InCallScreenManager;
import com.torlatro.collect.android.phone.call.TelecomAdapter;

import org.raltalor.collect.android.activities.SplashScreenActivity;
import org.raltalor.collect.android.application.phone.PhoneCallManager;

/**
 * The core {@link InCallService} implementation which handles the incoming / outgoing calls and
 * handles the call audio state.
 */
public class SCTOInCallService extends InCallService {

    private static final String TAG = SCTOInCallService.class.getSimpleName();

    @Override
    public void onCallAudioStateChanged(CallAudioState callAudioState) {
        Log.e(TAG, "onCallAudioStateChanged:" + callAudioState.toString());
        // Audio route and mute changes are handed to AudioModeProvider unchanged.
        AudioModeProvider.getInstance().onAudioStateChanged(callAudioState);
    }

    @Override
    public void onCallAdded(Call call) {
        Log.i(TAG, "Handling new on-going call: " + call);
        PhoneCallManager.setInCallServiceOnGoingCall(call);
        CallList.getInstance().onCallAdded(call);

        // Any state other than ringing, such as dialing or connecting, is treated as an outgoing
        // call.
        if (call.getState() == Call.STATE_RINGING) {//incoming
            Intent i = new Intent(getApplicationContext(), IncomingCallActivity.class);
            // NEW_TASK is required because the activity is started from a service context rather
            // than from an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        else {//out going
            // The details and extras objects are each null-checked, and a missing IN_APP_CALL
            // extra counts as false.
            if (call.getDetails() != null && call.getDetails().getIntentExtras() != null && call.getDetails().getIntentExtras().getBoolean("IN_APP_CALL", false)) {//call initiated form in-app call

            }else {//call initiated form other apps or from dialer.

                //Bring the app to front.
                Intent i = new Intent(getApplicationContext(), SplashScreenActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }
    }

    @Override
    public void onCallRemoved(Call call) {
        // The call is removed first, so getFirstCall can only return a call still held in the
        // list.
        CallList.getInstance().onCallRemoved(call);

        //Make sure - not to pass a call that is disconnected
        com.torlatro.collect.android.phone.call.Call firstCall = CallList.getInstance().getFirstCall();
        if (firstCall != null) {
            PhoneCallManager.setInCallServiceOnGoingCall(firstCall.getTelecommCall());
        }
        else {
            PhoneCallManager.setInCallServiceOnGoingCall(null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Runs each time the system binds, before the binder is returned.
        TelecomAdapter.getInstance().setInCallService(this);
        InCallScreenManager.getInstance().setUp(this, AudioModeProvider.getInstance(), CallList.getInstance());
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        TelecomAdapter.getInstance().clearInCallService();
        InCallScreenManager.getInstance().tearDown();
        // Returning false asks the system not to call onRebind later.
        return false;
    }
}
