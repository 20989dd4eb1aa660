package com.torlatro.collect.audit.sensor;

import android.widget.Toast;

import com.google.android.apps.forscience.whistlepunk.sensorapi.StreamConsumer;
import com.torlatro.collect.common.audit.StatisticFieldsManager;
import com.torlatro.collect.common.audit.sensor.SensorStreamHolder;
import com.torlatro.collect.common.audit.sensor.SensorType;
import com.torlatro.collect.common.audit.sensor.StreamHolderConsumer;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.raltalor.collect.android.application.Collect;

/**
 * Base class for sensor holders. It streams data to the registered stream consumers and to the
 * statistic fields.
 */
abstract class SensorStreamHolderBase implements SensorStreamHolder, StreamConsumer {

    // all the consumers of this holder
    final Set<StreamHolderConsumer> streamHolderConsumers;

    // how many stat consumers we have
    AtomicInteger statConsumersCount;

    // the type of sensor held
    private final SensorType sensorType;

    SensorStreamHolderBase(SensorType sensorType) {
        this.sensorType = sensorType;
        this.streamHolderConsumers = new HashSet<StreamHolderConsumer>();
        this.statConsumersCount = new AtomicInteger(0);
    }

    /**
     * Request to register a new stream consumer.
     * <p>
     * Streaming is started if it is not running yet.
     */
    @Override
    public void registerStreamListener(StreamHolderConsumer streamHolderConsumer) {
        // A consumer registered twice is held once, so a single unregister removes it.
        if (!streamHolderConsumers.contains(streamHolderConsumer)) {
            streamHolderConsumers.add(streamHolderConsumer);
        }
        // Called on every registration. Subclasses return early when already running.
        startStreamingData();
    }

    /**
     * Request to unregister a stream consumer.
     * <p>
     * We will stop listening for data when no stream or stat consumers are left.
     */
    @Override
    public void unregisterStreamListener(StreamHolderConsumer streamHolderConsumer) {
        // Streaming stops only when no stream consumers and no stat consumers remain.
        streamHolderConsumers.remove(streamHolderConsumer);
        if (streamHolderConsumers.isEmpty() && statConsumersCount.intValue() == 0) {
            // no stream or stat consumers, bail out
            stopStreamingData();
        }
    }

    @Override
    public void addOneStatConsumer() {
        // Adds and removes must be paired: the count is not clamped at zero, and a negative value
        // keeps streaming from stopping here.
        statConsumersCount.incrementAndGet();
        startStreamingData();
    }

    @Override
    public void removeOneStatConsumer() {
        statConsumersCount.decrementAndGet();
        if (streamHolderConsumers.isEmpty() && statConsumersCount.intValue() == 0) {
            // no stream or stat consumers, bail out
            stopStreamingData();
        }
    }

    protected abstract void startStreamingData();

    protected abstract void stopStreamingData();

    /**
     * This receives the refresher's output. Stream consumers are notified first, in no set order,
     * then the statistics manager. The method always returns true.
     */
    @Override
    public boolean addData(long timestamp, String valueLabel, double value) {

        // notify all listeners of the new data
        for (StreamHolderConsumer holder : streamHolderConsumers) {
            holder.onNewStreamData(sensorType, timestamp, valueLabel, value);
        }

        // notify also all stats listeners. Internally this will collect information for the stats
        // fields and update its values.
        StatisticFieldsManager statisticFieldsManager =
            Collect.getInstance().getStatisticFieldsManager();
        if (statisticFieldsManager != null) {
            statisticFieldsManager.onNewData(sensorType, timestamp, value);
        }
        return true;
    }

    /**
     * Errors only show a long toast. No exception is raised, so callers carry on.
     */
    void onSensorError(String errorMessage) {
        Collect.broadcastToastMessage(errorMessage, Toast.LENGTH_LONG);
    }

}
