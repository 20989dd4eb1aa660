package com.torlatro.collect.common.audit;

/**
 * Receives PCM chunks and error messages from the microphone reader. BaseMicManager sends errors
 * to each registered listener.
 */
public interface MicStreamListener {

    /**
     * Receives a chunk of recorded audio.
     * @param timeRecorded      Timestamp of the audio chunk
     * @param fieldName         The name of the field the audio is recorded for
     * @param pcmData           A short[] containing the PCM-16 encoded audio samples
     * @param shortsRead        The number of shorts used in pcmData
     */
    void consumePCMData(long timeRecorded, String fieldName, short[] pcmData, int shortsRead);

    /**
     * Called when the microphone reports an error.
     */
    void onMicError(String errorMessage);
}
