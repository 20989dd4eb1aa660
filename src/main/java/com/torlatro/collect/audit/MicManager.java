package com.torlatro.collect.audit;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import com.torlatro.collect.common.audit.BaseMicManager;
import com.torlatro.collect.common.audit.MicStreamListener;
import com.torlatro.collect.common.logic.FormController;

import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.application.phone.PhoneCallManager;

/**
 * Streams 16-bit mono PCM at 8000 Hz to the registered listeners. When the option is on, it
 * switches to the voice call source while a call is ongoing and back to the mic afterwards.
 */
public class MicManager extends BaseMicManager {
    private static final String TAG = "MicManager";
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;

    // Record from the voice call source while a phone call is ongoing
    private boolean useVoiceCallForAudioRecording;
    private AudioRecord mRecord_Mic;        // released while the phone call is recorded
    private AudioRecord mRecord_PhoneCall;  // released while the mic is recorded
    private final Object audioRecordLock = new Object(); // mRecord_Mic & mRecord_PhoneCall both are updated from 2 threads, this is just to sync them

    public MicManager(boolean useVoiceCallForAudioRecording) {
        super();
        this.useVoiceCallForAudioRecording = useVoiceCallForAudioRecording;
    }

    /**
     * Registering the same listener twice has no effect. streamMic() does nothing if it is already
     * running, so calling this repeatedly is harmless.
     */
    public void registerMicStreamListener(MicStreamListener listener) {
        // add listener to consumers
        synchronized (consumers) {
            if(!consumers.contains(listener))
                consumers.add(listener);
        }
        // try streaming mic now
        streamMic();
    }

    /**
     * The mic is released only when the last listener goes. releaseMic() runs while the consumers
     * lock is held, so no listener can register in between.
     */
    public void unregisterMicStreamListener(MicStreamListener listener) {
        // remove listener from consumers
        synchronized (consumers) {
            consumers.remove(listener);
            // turn off the mic?
            if(consumers.isEmpty()) {
                releaseMic();
            }
        }
    }

    /**
     * Releases the mic and stops the streaming
     */
    public synchronized void releaseMic() {
        // The flag is cleared first so the reading loop stops at its next check, and the thread
        // can be joined below.
        mRunning.set(false);
        synchronized (audioRecordLock) {
            if (mRecord_Mic != null) {
                // stop the recording
                if (mRecord_Mic.getState() == AudioRecord.STATE_INITIALIZED) {
                    try {
                        mRecord_Mic.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

                // release the mic
                mRecord_Mic.release();
            }

            if (mRecord_PhoneCall != null) {
                // stop the recording
                if (mRecord_PhoneCall.getState() == AudioRecord.STATE_INITIALIZED) {
                    try {
                        mRecord_PhoneCall.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

                // release the mic
                mRecord_PhoneCall.release();
            }
        }

        // wait for the reading thread
        if(micReadingThread != null) {
            try {
                micReadingThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Clearing the thread and records lets a later streamMic() build fresh ones instead of
        // reusing released objects.
        micReadingThread = null;

        // cleanup some variables
        mRecord_Mic = null;
        mRecord_PhoneCall = null;
    }

    /**
     * <p>Starts streaming the mic. The data read from the mic is passed to the registered listeners. </p>
     * <p>If the mic is already recording, this call has no effect. If mic is not available, notifies the listeners of the error. </p>
     */
    public synchronized void streamMic() {
        // check if a consumer is present, else, no need to stream the mic
        if(consumers == null || consumers.isEmpty())
            return;

        // check if already running
        if(mRunning.get())
            return;

        // check if buffer alignment is proper
        if(targetShortsInBuffer < 0) {
            // A negative read size means no valid read can be made, so listeners get the error and
            // nothing is started.
            notifyOnError("Could not connect to the microphone.");
            return;
        }

        // init the recorder
        try {
            // Sizes are in bytes. At 8000 samples/s and 2 bytes per mono sample, 80000 bytes holds
            // 5 s of audio. The platform minimum is used only if it is larger.
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT);
            int internalBufferSize = Math.max(minSize, 80000);
            mRecord_Mic = new AudioRecord(AudioSource.MIC, SAMPLE_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT, internalBufferSize);
            if (mRecord_Mic.getState() != AudioRecord.STATE_INITIALIZED) {
                notifyOnError("Microphone not initialized. Current state is: "+mRecord_Mic.getState());
                return;
            }
            // start recording
            mRecord_Mic.startRecording();
        }
        catch(IllegalStateException e) {
            notifyOnError("Could not start recording audio: "+e.getMessage());
            return;
        }

        // make sure the audio is streaming
        if(mRecord_Mic.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            notifyOnError("The microphone is not recording. Current recording state is "+mRecord_Mic.getRecordingState());
            return;
        }
        // The flag is set only after recording is confirmed, so a failed start leaves streamMic()
        // free to try again on the next registration.
        mRunning.set(true);

        // start data read thread
        micReadingThread = new MicReadingThread();
        mExecutor.execute(micReadingThread);
    }

    /**
     * Uses the same rate, channel and format as streamMic(), so reads from either source fill
     * audioBuffer the same way.
     */
    private AudioRecord createAudioRecordWithAudioSource(int audioSource) {
        int minSizeMic = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT);
        int internalBufferSizeMic = Math.max(minSizeMic, 80000);
        return new AudioRecord(audioSource, SAMPLE_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT, internalBufferSizeMic);
    }

    // Falls back to the mic if the voice call source can't be used
    private AudioRecord createAudioRecordForPhoneCall() {
        // An uninitialized voice call record is turned into an exception, so it takes the same
        // fallback as a constructor that throws. The MIC record returned is not checked here, so
        // callers must check its state.
        AudioRecord audioRecord;
        try {
            audioRecord = createAudioRecordWithAudioSource(AudioSource.VOICE_CALL);

            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new RuntimeException("Audio not initialized. Current state is: " + audioRecord.getState());
            }
        } catch (Exception exception) {

            Log.w(TAG, "Couldn't use VOICE_CALL as AudioSource. Reverting to MIC.", exception);

            audioRecord = createAudioRecordWithAudioSource(AudioSource.MIC);
        }

        return audioRecord;
    }



    // THREAD which reads data from the mic and passes it to the consumers
    private class MicReadingThread extends Thread {
        @Override
        public void run() {

            while(mRunning.get()) {
                // read data
                Integer shortsRead = null;
                // The call state is read once per pass, so the source set up and the source read
                // below agree.
                boolean onGoingCallByEvent = PhoneCallManager.getOnGoingCallByEvent() != null;
                if (onGoingCallByEvent && useVoiceCallForAudioRecording) {
                    synchronized (audioRecordLock) {
                        if (mRecord_Mic != null) {
                            //stop mic recording
                            mRecord_Mic.release();
                            mRecord_Mic = null;
                        }

                        if (mRecord_PhoneCall == null) {
                            mRecord_PhoneCall = createAudioRecordForPhoneCall();
                            if (mRecord_PhoneCall.getState() != AudioRecord.STATE_INITIALIZED) {
                                Log.w(TAG, "Audio not initialized for phone call. Current state is: " + mRecord_PhoneCall.getState());
                                mRecord_PhoneCall = null;
                                continue;
                            }

                            // start recording phone call
                            try {
                                mRecord_PhoneCall.startRecording();
                            }catch(IllegalStateException e) {
                                Log.w(TAG, "Could not start recording phone call.", e);
                                mRecord_PhoneCall = null;
                                continue;
                            }

                            // make sure the audio is streaming
                            if (mRecord_PhoneCall.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                                Log.w(TAG, "The audio is not recording the phone call. Current recording state is " + mRecord_PhoneCall.getRecordingState());
                                mRecord_PhoneCall.release();
                                mRecord_PhoneCall = null;
                                continue;
                            }
                        }
                    }
                } else {
                    synchronized (audioRecordLock) {
                        if (mRecord_PhoneCall != null) {
                            //stop phone recording
                            mRecord_PhoneCall.release();
                            mRecord_PhoneCall = null;
                        }

                        if (mRecord_Mic == null) {
                            mRecord_Mic = createAudioRecordWithAudioSource(AudioSource.MIC);
                            if (mRecord_Mic.getState() != AudioRecord.STATE_INITIALIZED) {
                                Log.w(TAG, "Audio not initialized for microphone. Current state is: " + mRecord_Mic.getState());
                                mRecord_Mic = null;
                                continue;
                            }


                            // start recording MIC
                            try {
                                mRecord_Mic.startRecording();
                            }catch(IllegalStateException e) {
                                Log.w(TAG, "Could not start recording microphone.", e);
                                mRecord_Mic = null;
                                continue;
                            }

                            // make sure the audio is streaming
                            if (mRecord_Mic.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                                Log.w(TAG, "The audio is not recording the microphone. Current recording state is " + mRecord_Mic.getRecordingState());
                                mRecord_Mic.release();
                                mRecord_Mic = null;
                                continue;
                            }
                        }
                    }
                }

                // The read happens outside the lock. If neither record matches the current state,
                // shortsRead stays null and nothing is published on this pass.
                if (onGoingCallByEvent && mRecord_PhoneCall != null) {
                    shortsRead = mRecord_PhoneCall.read(audioBuffer, /*offsetInShorts*/0, targetShortsInBuffer);
                } else if ((!(onGoingCallByEvent && useVoiceCallForAudioRecording)) && mRecord_Mic != null) {
                    shortsRead = mRecord_Mic.read(audioBuffer, /*offsetInShorts*/0, targetShortsInBuffer);
                }

                // publish the data if data was read
                if (shortsRead != null) {
                    // Either error ends the thread after releasing both records. Listeners are
                    // told through notifyOnError.
                    if(shortsRead == AudioRecord.ERROR_INVALID_OPERATION) {
                        notifyOnError("There was a problem initializing the mic.");
                        releaseMic();
                        return;
                    }
                    if(shortsRead == AudioRecord.ERROR_BAD_VALUE) {
                        notifyOnError("There was a problem with the values read from the mic.");
                        releaseMic();
                        return;
                    }
                    // A zero-length read neither advances the timestamp nor reaches listeners.
                    if(shortsRead > 0) {
                        // get audio timestamp from time and samples read
                        audioTimestamp += getAudioDurationInMillis(shortsRead, 1, SAMPLE_RATE_IN_HZ, 16);

                        // stop streaming if already stopped
                        synchronized (mRunning) {
                            // Checked again after the blocking read, because releaseMic() may have
                            // run in the meantime. A stopped stream must not publish.
                            if (!mRunning.get())
                                return;
                        }

                        // sync consumer list before updating
                        synchronized (consumers) {
                            // stop if there is no current form
                            FormController formControlWrapper = Collect.getInstance().getFormController();
                            // With no form loaded the whole mic stream is shut down, not just this
                            // batch.
                            if (formControlWrapper == null) {
                                releaseMic();
                                return;
                            }

                            // update the consumers based on the offset
                            long timestampForAudioUpdate = audioTimestamp + audioTimestampOffset;
                            String fieldName = formControlWrapper.getCurrentFieldNameForSensorDataOutput();
                            // Each consumer is called inside its own try, so one throwing listener
                            // neither stops the others nor ends the thread.
                            for (MicStreamListener consumer : consumers) {
                                try {
                                    consumer.consumePCMData(timestampForAudioUpdate, fieldName, audioBuffer, shortsRead);
                                } catch (Throwable t) {
                                    // catch any exception caused while calling the user consumer
                                    t.printStackTrace();
                                }
                            }
                        }
                    }
                }

            }
        }
    }
}
