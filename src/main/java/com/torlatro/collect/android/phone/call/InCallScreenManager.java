package com.torlatro.collect.android.phone.call;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.CallAudioState;
import android.telecom.InCallService;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the in-call panel (InCallBottomSheetDialog) over the app's screen in front while the system
 * has SCTOInCallService bound, and keeps it up to date with the calls, the audio state and the
 * call time. A ringing first call is left to IncomingCallActivity. When the calls are over the
 * panel stays, idle, with its dial pad and redial, until it is closed.
 */
public class InCallScreenManager implements Application.ActivityLifecycleCallbacks, CallList.Listener,
        AudioModeProvider.Listener {

    private static final InCallScreenManager INSTANCE = new InCallScreenManager();

    private AudioModeProvider audioModeProvider;
    private CallList callList;
    private Handler handler;
    private Activity resumedActivity;
    private InCallBottomSheetDialog dialog;
    private Activity dialogActivity;

    private final Runnable callTimeUpdater = new Runnable() {
        @Override
        public void run() {
            if (dialog != null && dialog.isShowing()) {
                dialog.updateCallTime();
            }
            handler.postDelayed(this, 1000);
        }
    };

    public static InCallScreenManager getInstance() {
        return INSTANCE;
    }

    public void setUp(InCallService inCallService, AudioModeProvider audioModeProvider, CallList callList) {
        this.audioModeProvider = audioModeProvider;
        this.callList = callList;
        audioModeProvider.addListener(this);
        callList.addListener(this);
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(callTimeUpdater, 1000);
        update();
    }

    public void tearDown() {
        if (callList != null) {
            callList.removeListener(this);
            audioModeProvider.removeListener(this);
            handler.removeCallbacks(callTimeUpdater);
        }
        callList = null;
        audioModeProvider = null;
    }

    @Override
    public void onCallListChange() {
        update();
    }

    @Override
    public void onAudioStateChanged(CallAudioState audioState) {
        update();
    }

    /**
     * Opens the panel on the screen in front when a call other than a ringing one is there, then
     * brings it up to date.
     */
    private void update() {
        if (callList == null) {
            return;
        }
        Call primaryCall = callList.getFirstCall();
        boolean showing = dialog != null && dialog.isShowing() && dialogActivity == resumedActivity;
        if (!showing) {
            if (primaryCall == null || primaryCall.getState() == Call.STATE_INCOMING
                    || !(resumedActivity instanceof AppCompatActivity) || resumedActivity.isFinishing()) {
                return;
            }
            dialog = new InCallBottomSheetDialog(resumedActivity);
            dialogActivity = resumedActivity;
            dialog.show();
        }
        dialog.updateView(primaryCall, callList.getBackgroundCall());
        if (primaryCall != null) {
            dialog.updateHoldState(primaryCall.getState() == Call.STATE_ONHOLD);
        }
        CallAudioState audioState = audioModeProvider.getAudioState();
        if (audioState != null) {
            dialog.updateMuteState(audioState.isMuted());
            dialog.updateAudioMode(audioState.getRoute(), audioState.getSupportedRouteMask());
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivity = activity;
        update();
    }

    /**
     * The panel goes with the screen it was opened on.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == resumedActivity) {
            resumedActivity = null;
        }
        if (activity == dialogActivity) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
            dialogActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
