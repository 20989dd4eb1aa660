package com.torlatro.collect.common.audit;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base for updating listeners with PCM audio read from the microphone.
 */
public class BaseMicManager {

    protected final AtomicBoolean mRunning = new AtomicBoolean(false);
    protected Thread micReadingThread;

    /**
     * 25 chunks per second matches 40 ms chunks (1000 / 25 = 40).
     */
    protected static final int TARGET_OBS_PER_SEC = 25;
    protected static final int SAMPLE_RATE_IN_HZ = 8000;

    /**
     * Insertion order keeps notifications in the order listeners registered, and duplicates are
     * ignored.
     */
    protected final Set<MicStreamListener> consumers = new LinkedHashSet<>();

    /** Number of shorts holding 40 ms of mono 16-bit audio at SAMPLE_RATE_IN_HZ. */
    protected final int targetShortsInBuffer = getBytesRequiredForTimedAudio(
            40, SAMPLE_RATE_IN_HZ, 1, 16) / 2;
    /**
     * 40 ms at 8000 Hz, mono, 16-bit is 8000 * 2 * 40 / 1000 = 640 bytes, so the buffer holds 320
     * shorts.
     */
    protected final short[] audioBuffer = new short[targetShortsInBuffer];

    /**
     * A single thread runs submitted tasks one at a time, in submission order.
     */
    protected final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    protected long audioTimestampOffset = 0L;
    protected long audioTimestamp = 0L;

    protected BaseMicManager() {
    }

    public static int getBytesRequiredForTimedAudio(long durationInMS, int samplesPerSecond,
                                                    int channelCount, int bitsPerSample) {
        int sampleBytesPerSecond = samplesPerSecond * channelCount * (bitsPerSample / 8);
        // For example, 40 ms at 16000 bytes per second gives 40 * 16000 / 1000 = 640 bytes.
        return (int) Math.rint(durationInMS * sampleBytesPerSecond / 1000);
    }

    public static long getAudioDurationInMillis(int audioBytesCount,
                                                int channelCount, int samplesPerSecond, int bitsPerSample) {
        int bytes = channelCount * samplesPerSecond * (bitsPerSample / 8);
        return audioBytesCount * 1000 / (bytes / 2);
    }

    /**
     * @param errorMessage     The error message to pass to every listener
     */
    protected void notifyOnError(String errorMessage) {
        if (consumers != null) {
            for (MicStreamListener listener : consumers) {
                listener.onMicError(errorMessage);
            }
        }
    }

    /**
     * @return the size in bytes of one audio chunk (targetShortsInBuffer shorts)
     */
    public int getMaxChuckSizeBytes() {
        return targetShortsInBuffer * 2;
    }

    public int getMicSampleRate() {
        return SAMPLE_RATE_IN_HZ;
    }

    /**
     * Sets the offset used to time the audio, given the duration of the previous recording.
     * @param totalAudioDuration      Previous audio duration in ms
     */
    public void logPreviousDurationMillis(long totalAudioDuration) {
        // Stored as the timestamp offset, so new audio is timed after the earlier recording.
        this.audioTimestampOffset = totalAudioDuration;
    }
}
