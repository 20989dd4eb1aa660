package org.raltalor.collect.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;
import com.torlatro.collect.service.SCTOInCallService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the phone system, as Android's Telecom and telephony services drive the default
 * phone app. It binds the app's in-call service through its binder, adds calls to it and updates
 * them, carries out the app's commands (answer, reject, hold, unhold, disconnect, mute, audio
 * route), reports the audio state and the telephony call state, and unbinds the service when the
 * last call is gone.
 */
public class PhoneSystem implements InvocationHandler {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Map<String, ParcelableCall.ParcelableCallBuilder> calls = new LinkedHashMap<>();
    private SCTOInCallService service;
    private IInCallService inCallService;
    private boolean muted;
    private int route = CallAudioState.ROUTE_EARPIECE;
    private int lastId;

    /**
     * A call comes in.
     */
    public String ring(String number) {
        String id = add(Call.STATE_RINGING, number, null);
        telephony(TelephonyManager.CALL_STATE_RINGING, number);
        ShadowLooper.idleMainLooper();
        return id;
    }

    /**
     * Places the call the app last asked the TelecomManager for, or one dialled in another app
     * when the number is given.
     */
    public String dial(String numberDialledElsewhere) {
        String number = numberDialledElsewhere;
        Bundle intentExtras = null;
        if (number == null) {
            ShadowTelecomManager.OutgoingCallRecord request = shadowOf(context.getSystemService(TelecomManager.class)).getLastOutgoingCall();
            number = request.address.getSchemeSpecificPart();
            intentExtras = request.extras.getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS);
        }
        String id = add(Call.STATE_DIALING, number, intentExtras);
        telephony(TelephonyManager.CALL_STATE_OFFHOOK, number);
        ShadowLooper.idleMainLooper();
        return id;
    }

    /**
     * The other side answers.
     */
    public void connect(String id) {
        update(id, Call.STATE_ACTIVE);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The other side hangs up, or the app ends or declines the call. Once the app has let the
     * last call go, the system goes idle and unbinds the in-call service.
     */
    public void hangUp(String id) {
        update(id, Call.STATE_DISCONNECTED);
        calls.remove(id);
        ShadowLooper.idleMainLooper();
        if (calls.isEmpty()) {
            telephony(TelephonyManager.CALL_STATE_IDLE, null);
            service.onUnbind(new Intent(InCallService.SERVICE_INTERFACE));
            inCallService = null;
        }
    }

    public boolean isMuted() {
        return muted;
    }

    public int getState(String id) {
        return calls.containsKey(id) ? calls.get(id).createParcelableCall().getState() : Call.STATE_DISCONNECTED;
    }

    /**
     * The app's commands, through the in-call adapter it was given. They come from the app's own
     * handlers, so the system's answers wait in the main looper.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws RemoteException {
        switch (method.getName()) {
            case "answerCall":
                update((String) args[0], Call.STATE_ACTIVE);
                telephony(TelephonyManager.CALL_STATE_OFFHOOK, null);
                break;
            case "rejectCall":
            case "disconnectCall":
                hangUp((String) args[0]);
                break;
            case "holdCall":
                update((String) args[0], Call.STATE_HOLDING);
                break;
            case "unholdCall":
                update((String) args[0], Call.STATE_ACTIVE);
                break;
            case "mute":
                muted = (Boolean) args[0];
                audio();
                break;
            case "setAudioRoute":
                route = (Integer) args[0];
                audio();
                break;
        }
        return null;
    }

    private String add(int state, String number, Bundle intentExtras) {
        bind();
        String id = "call" + (++lastId);
        List<String> none = Collections.emptyList();
        ParcelableCall.ParcelableCallBuilder call = new ParcelableCall.ParcelableCallBuilder().setId(id).setState(state)
                .setHandle(Uri.fromParts("tel", number, null))
                .setCapabilities(Call.Details.CAPABILITY_HOLD | Call.Details.CAPABILITY_SUPPORT_HOLD | Call.Details.CAPABILITY_MUTE)
                .setIntentExtras(intentExtras).setExtras(new Bundle()).setChildCallIds(none).setConferenceableCallIds(none)
                .setCannedSmsResponses(none).setCreationTimeMillis(System.currentTimeMillis());
        calls.put(id, call);
        try {
            inCallService.addCall(call.createParcelableCall());
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        return id;
    }

    private void update(String id, int state) {
        ParcelableCall.ParcelableCallBuilder call = calls.get(id);
        call.setState(state);
        if (state == Call.STATE_ACTIVE && call.createParcelableCall().getConnectTimeMillis() == 0) {
            call.setConnectTimeMillis(System.currentTimeMillis());
        }
        try {
            inCallService.updateCall(call.createParcelableCall());
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private void bind() {
        if (inCallService != null) {
            return;
        }
        service = Robolectric.setupService(SCTOInCallService.class);
        inCallService = IInCallService.Stub.asInterface(service.onBind(new Intent(InCallService.SERVICE_INTERFACE)));
        // the service starts with Robolectric's stand-in phone; the system's adapter replaces it
        ReflectionHelpers.setField(service, "mPhone", null);
        try {
            inCallService.setInCallAdapter((IInCallAdapter) Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(),
                    new Class<?>[]{IInCallAdapter.class}, this));
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        audio();
    }

    private void audio() {
        try {
            inCallService.onCallAudioStateChanged(new CallAudioState(muted, route,
                    CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER));
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private void telephony(int state, String number) {
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
    }
}
