package com.torlatro.collect.android.phone.call;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.torlatro.collect.android.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The status bar of the in-call screens: the first call's number or label with its state or, once
 * connected, its duration; whether it is muted or held; expanded, also the second call.
 */
public class InCallStatusManager {

    private final Context context;
    private final TextView callLabel;
    private final TextView callState;
    private final TextView flags;
    private final TextView secondCall;
    private boolean expanded;
    private boolean muted;
    private boolean held;
    private Call primaryCall;

    public InCallStatusManager(Context context, View statusLayout) {
        this.context = context;
        this.callLabel = statusLayout.findViewById(R.id.incall_status_call_label);
        this.callState = statusLayout.findViewById(R.id.incall_status_call_state);
        this.flags = statusLayout.findViewById(R.id.incall_status_flags);
        this.secondCall = statusLayout.findViewById(R.id.incall_status_second_call);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (!expanded) {
            secondCall.setVisibility(View.GONE);
        }
    }

    /**
     * Either call may be null; with no first call the bar says that no call is in progress.
     */
    public void updateView(Call primaryCall, Call secondaryCall) {
        this.primaryCall = primaryCall;
        if (primaryCall == null) {
            callLabel.setText(R.string.phone_app_no_call);
            callState.setText("");
        } else {
            callLabel.setText(primaryCall.getPhoneNumberOrLabel());
            updateCallTime();
        }
        updateFlags();
        boolean showSecondCall = expanded && secondaryCall != null;
        secondCall.setVisibility(showSecondCall ? View.VISIBLE : View.GONE);
        if (showSecondCall) {
            secondCall.setText(context.getString(R.string.phone_app_on_hold) + ": " + secondaryCall.getPhoneNumberOrLabel());
        }
    }

    public void updateHoldState(boolean isHeld) {
        this.held = isHeld;
        updateFlags();
    }

    public void updateMuteState(boolean isMuted) {
        this.muted = isMuted;
        updateFlags();
    }

    /**
     * An active or held call shows how long it has been connected, any other its state.
     */
    public void updateCallTime() {
        if (primaryCall == null) {
            return;
        }
        switch (primaryCall.getState()) {
            case Call.STATE_ACTIVE:
            case Call.STATE_ONHOLD:
                long connectTime = primaryCall.getConnectTimeMillis();
                callState.setText(connectTime > 0 ? DateUtils.formatElapsedTime((System.currentTimeMillis() - connectTime) / 1000)
                        : context.getString(R.string.phone_app_active));
                break;
            case Call.STATE_INCOMING:
                callState.setText(R.string.incoming_call_title);
                break;
            case Call.STATE_DIALING:
                callState.setText(R.string.phone_app_dialing);
                break;
            default:
                callState.setText(R.string.phone_app_ending);
        }
    }

    /**
     * Shown only while there is a call.
     */
    private void updateFlags() {
        List<String> shown = new ArrayList<>();
        if (muted && primaryCall != null) {
            shown.add(context.getString(R.string.phone_app_muted));
        }
        if (held && primaryCall != null) {
            shown.add(context.getString(R.string.phone_app_on_hold));
        }
        flags.setText(StringUtils.join(shown, ", "));
        flags.setVisibility(shown.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
