package com.torlatro.collect.android.phone.call;

import android.telecom.CallAudioState;

import java.util.ArrayList;
import java.util.List;

/**
 * The call audio state the system last reported to SCTOInCallService (mute, route, supported
 * routes), handed on to its listeners.
 */
public class AudioModeProvider {

    public interface Listener {
        void onAudioStateChanged(CallAudioState audioState);
    }

    private static final AudioModeProvider INSTANCE = new AudioModeProvider();

    private final List<Listener> listeners = new ArrayList<>();
    private CallAudioState audioState;

    public static AudioModeProvider getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void onAudioStateChanged(CallAudioState audioState) {
        this.audioState = audioState;
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onAudioStateChanged(audioState);
        }
    }

    /**
     * Null until the system has reported one.
     */
    public CallAudioState getAudioState() {
        return audioState;
    }
}
