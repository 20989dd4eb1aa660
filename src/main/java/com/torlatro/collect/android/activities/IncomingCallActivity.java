package com.torlatro.collect.android.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torlatro.collect.android.R;
import com.torlatro.collect.android.phone.call.Call;
import com.torlatro.collect.android.phone.call.CallList;
import com.torlatro.collect.android.phone.call.TelecomAdapter;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.util.PhoneCallUtils;

import org.raltalor.collect.android.application.Collect;

/**
 * The screen of a ringing call, opened by SCTOInCallService: it shows the caller and answers or
 * declines the call. An answer goes into the open form's phone call log. The screen closes when
 * the call stops ringing.
 */
public class IncomingCallActivity extends AppCompatActivity implements CallList.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incoming_call);
        findViewById(R.id.incoming_call_answer).setOnClickListener(v -> answer());
        findViewById(R.id.incoming_call_reject).setOnClickListener(v -> reject());
    }

    @Override
    protected void onResume() {
        super.onResume();
        CallList.getInstance().addListener(this);
        onCallListChange();
    }

    @Override
    protected void onPause() {
        CallList.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    public void onCallListChange() {
        Call call = getIncomingCall();
        if (call == null) {
            finish();
        } else {
            ((TextView) findViewById(R.id.incoming_call_number)).setText(call.getPhoneNumberOrLabel());
        }
    }

    /**
     * The system holds a call in progress when this one is answered.
     */
    private void answer() {
        Call call = getIncomingCall();
        if (call != null) {
            boolean otherCall = CallList.getInstance().getActiveCall() != null || CallList.getInstance().getBackgroundCall() != null;
            TelecomAdapter.getInstance().answerCall(call.getId());
            FormController formController = Collect.getInstance().getFormController();
            if (formController != null) {
                PhoneCallUtils.addLogEntry(formController, otherCall ? PhoneCallUtils.EVENT_INCOMING_CALL_ANSWERED_WITH_OTHER_CALL
                        : PhoneCallUtils.EVENT_INCOMING_CALL_ANSWERED_WITHOUT_OTHER_CALL, call.getPhoneNumber());
            }
        }
        finish();
    }

    private void reject() {
        Call call = getIncomingCall();
        if (call != null) {
            TelecomAdapter.getInstance().rejectCall(call.getId());
        }
        finish();
    }

    private static Call getIncomingCall() {
        Call call = CallList.getInstance().getFirstCall();
        return call != null && call.getState() == Call.STATE_INCOMING ? call : null;
    }
}
