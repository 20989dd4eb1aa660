/*
 * Estimates the fundamental frequency of each microphone chunk with the YIN pitch detector and
 * publishes a running mean of recent estimates. Mic registration and the running flag follow the
 * same rules as the sound-level holder. Each new chunk is analysed together with a copy of the
 * previous chunk placed in front of it. The detected lag is converted to hertz using the mic
 * sample rate. The previous-chunk buffer and the observation map are shared state touched only
 * inside consumePCMData.
 */
package com.torlatro.collect.audit.sensor;

import android.util.Log;

import com.torlatro.collect.common.audit.MicStreamListener;
import com.torlatro.collect.common.audit.RunningStatistics;
import com.torlatro.collect.common.audit.sensor.SensorType;

import eu.belbelor.yin.pda.core.api.F0Candidate;
import eu.belbelor.yin.pda.core.api.YinSettings;
import eu.belbelor.yin.pda.core.impl.Yin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.raltalor.collect.android.application.Collect;

public class SoundPitchSensorStreamHolder extends SensorStreamHolderBase implements MicStreamListener {
    private final AtomicBoolean mRunning = new AtomicBoolean(false);
    /**
     * A copy of the previous chunk. It is null until the first chunk arrives.
     */
    private short[] lastBuffer;
    /**
     * Built once when the holder is constructed, so Collect and its mic manager must already
     * exist. taumax is the mic manager's max chunk size divided by 3, using integer division.
     */
    private YinSettings yinSettings = new YinSettings.Builder()
                        .setDeviation(0.3)
                        .setTaumax(Collect.getInstance().getMicManager().getMaxChuckSizeBytes()/3)
                        .setThreshold(0.2)
                        .build();

    private static final int LAST_VALUES_COUNT_FOR_MEAN_CALCULATION = 5;
    /**
     * Keyed by the frequency itself, so a repeated estimate replaces its existing entry instead of
     * adding one. Repeats therefore count once in the mean. For example, estimates 200, 200, 210
     * leave {200, 210} with mean 205. removeEldestEntry trims the map back to five entries after
     * each put.
     */
    private LinkedHashMap<Double,Double> lastObservationsMap = new LinkedHashMap<Double,Double>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Double,Double> eldest) {
            return size() > LAST_VALUES_COUNT_FOR_MEAN_CALCULATION;
        }
    };
    

    public SoundPitchSensorStreamHolder() {
        super(SensorType.SOUND_PITCH);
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

        try {
	        // On the first chunk the detector sees only a copy of that chunk, and the same copy
	        // becomes lastBuffer. On later chunks a fresh array holds the previous chunk followed
	        // by the current one.
	        short[] yinSamples = lastBuffer == null ? truncateIfLarger(pcmData, bufferSize) : new short[lastBuffer.length + bufferSize];
	        int lastBufferSize = 0;
	        if (lastBuffer == null) {
	        	lastBuffer = yinSamples;
	        }
	        else {
	        	lastBufferSize = lastBuffer.length; 
	        	System.arraycopy(lastBuffer, 0, yinSamples, 0, lastBufferSize);
	        	System.arraycopy(pcmData, 0, yinSamples, lastBufferSize, bufferSize);
	        	// The current chunk becomes the previous buffer for the next call.
	        	lastBuffer = truncateIfLarger(pcmData, bufferSize);
	        }
	        Yin yin = new Yin(yinSamples, yinSettings);
	        F0Candidate f0;
	        try {
	        	// The length of the prepended previous chunk is passed in, 0 on the first call. If
	        	// the detector indexes out of bounds, that chunk yields no data.
	        	f0 = yin.calculatePitch(lastBufferSize);
	        } catch (ArrayIndexOutOfBoundsException e) {
	        	Log.e("Auditor", "Cannot calculate pitch: " + e.getMessage());
	            return;
	        }

            // A lag of 0 is recorded as 0 Hz instead of dividing by zero, and that 0 still enters
            // the mean. For example, a lag of 100 samples at 8000 samples per second gives 80 Hz.
            double freqInHz = f0.getTau() == 0 ? 0 : Collect.getInstance().getMicManager().getMicSampleRate() / f0.getTau();

            RunningStatistics rs = new RunningStatistics();
            lastObservationsMap.put(freqInHz, freqInHz);
            for (double d : lastObservationsMap.values()) {
                rs.addValue(d);
            }
            if (lastObservationsMap.size() > LAST_VALUES_COUNT_FOR_MEAN_CALCULATION) {
                Log.e("Auditor", "ERROR!!! More than 5 values took part in the mean override: " + lastObservationsMap.size());
            }

            // The mean is taken over the distinct estimates still held in the map.
            double freqOnAverage = rs.getMean(); // add smoothing
            addData(timestamp, fieldName, freqOnAverage);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Always a copy, also when bufferSize is at least the array's length: the microphone reads the
     * next chunk into the same array, and the copy is kept as the previous buffer.
     */
    private short[] truncateIfLarger(short[] jsonArray, int bufferSize) {
        short[] result = new short[Math.min(bufferSize, jsonArray.length)];
        System.arraycopy(jsonArray, 0, result, 0, result.length);
        return result;
    }

    @Override
    public void onMicError(String error) {
        onSensorError(error);
    }
}
