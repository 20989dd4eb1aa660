/*
 * Turns microphone PCM chunks into sound-level readings in decibels and passes them to the base
 * class through addData. startStreamingData registers this object with the app's mic manager only
 * when there is at least one stream consumer or statistic consumer and it is not already running.
 * stopStreamingData unregisters it. The running flag makes consumePCMData drop any chunk that
 * arrives while stopped.
 */
package com.torlatro.collect.audit.sensor;

import com.torlatro.collect.common.audit.MicStreamListener;
import com.torlatro.collect.common.audit.sensor.SensorType;

import java.util.concurrent.atomic.AtomicBoolean;

import org.raltalor.collect.android.application.Collect;

public class SoundLevelSensorStreamHolder extends SensorStreamHolderBase implements MicStreamListener {
    private final AtomicBoolean mRunning = new AtomicBoolean(false);

    public SoundLevelSensorStreamHolder() {
        super(SensorType.SOUND_LEVEL);
    }

    @Override
    protected void startStreamingData() {
        if(streamHolderConsumers.isEmpty() && statConsumersCount.get() == 0)
            return;

        if (mRunning.get())
            return;

        Collect.getInstance().getMicManager().registerMicStreamListener(this);

        mRunning.set(true);
    }

    @Override
    protected void stopStreamingData() {
        Collect.getInstance().getMicManager().unregisterMicStreamListener(this);

        mRunning.set(false);
    }

    @Override
    public void consumePCMData(long timestamp, String fieldName, short[] pcmData, int bufferSize) {
        synchronized(mRunning) {
            if (!mRunning.get()) {
                return;
            }
        }

        // Calculate the RMS
        double sum = 0;
        for (int j = 0; j < bufferSize; j++) {
            // Each short is promoted to int before multiplying, so the largest square (32768
            // squared, 1073741824) still fits in an int before it is added to the double sum.
            sum += pcmData[j] * pcmData[j];
        }

        // Convert to Decibels
        double sl = 20 *  Math.log10(Math.sqrt(sum / bufferSize));

        // A silent buffer of all zeros gives log10(0) = -Infinity, which fails the check and is
        // dropped. A bufferSize of 0 gives 0/0 = NaN, which also fails because NaN compares false.
        if (isValidReading(sl)) {
            addData(timestamp, fieldName, sl);
        }
    }

    @Override
    public void onMicError(String error) {
        onSensorError(error);
    }

    private boolean isValidReading(double reading) {
        return reading > -Double.MAX_VALUE;
    }

}
