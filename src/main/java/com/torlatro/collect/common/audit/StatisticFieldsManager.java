package com.torlatro.collect.common.audit;

import com.torlatro.collect.common.audit.sensor.SensorStatisticListener;
import com.torlatro.collect.common.audit.sensor.SensorType;
import com.torlatro.commons.audit.AuditUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Collects sensor values into running statistics for each sensor type, and hands them to that
 * type's listeners once per period.
 */
public class StatisticFieldsManager {

    private static final int PERIOD_LENGTH = 1;

    private final AtomicBoolean mRunning = new AtomicBoolean(false);

    private final Set<SensorStatisticListener> lightLevelConsumers = new HashSet<>();
    private final Set<SensorStatisticListener> soundLevelConsumers = new HashSet<>();
    private final Set<SensorStatisticListener> soundPitchConsumers = new HashSet<>();
    private final Set<SensorStatisticListener> movementConsumers = new HashSet<>();
    private final Set<SensorStatisticListener> conversationConsumers = new HashSet<>();

    private RunningStatistics lightLevelStatistics;
    private RunningStatistics soundPitchStatistics;
    private RunningStatistics soundLevelStatistics;
    private RunningStatistics movementStatistics;
    private RunningStatistics conversationStatistics;

    // Used to calculate whether this datum falls outside the current statistical period.
    private int currentPeriod;

    // Adds a sensor value to the statistics of its type, publishing the statistics first
    // when the value starts a new period.
    public void onNewData(SensorType sensorType, long timestamp, double value) {
        // No value is recorded until a listener has registered, and none after the last one
        // leaves.
        synchronized (mRunning) {
            // If no consumer is registered, we ignore the value
            if (!mRunning.get()) {
                return;
            }
        }

        int periodForThisValue = AuditUtils.calculatePeriod(timestamp);
        // If this value falls outside this period, we publish the statistics and
        // move to the period of this value
        if (periodForThisValue > currentPeriod) {
            // Publishing comes before the add, so this value counts toward the new period.
            publishNewStatistics();
            currentPeriod = periodForThisValue;
        }

        // Add the value only when someone consumes this type of data
        switch (sensorType) {
            case LIGHT_LEVEL:
                if (!lightLevelConsumers.isEmpty()) {
                    lightLevelStatistics.addValue(value);
                }
                break;
            case SOUND_LEVEL:
                if (!soundLevelConsumers.isEmpty()) {
                    soundLevelStatistics.addValue(value);
                }
                break;
            case SOUND_PITCH:
                if (!soundPitchConsumers.isEmpty()) {
                    soundPitchStatistics.addValue(value);
                }
                break;
            case MOVEMENT:
                if (!movementConsumers.isEmpty()) {
                    movementStatistics.addValue(value);
                }
                break;
            case CONVERSATION:
                if (!conversationConsumers.isEmpty()) {
                    conversationStatistics.addValue(value);
                }
                break;
            default:
                break;
        }
    }

    private void publishNewStatistics() {
        synchronized (lightLevelConsumers) {
            for (SensorStatisticListener consumer : lightLevelConsumers) {
                consumer.onStatsChanged(lightLevelStatistics);
            }
            // A fresh object replaces the published one, so later values never change what
            // listeners were handed. This happens even for types with no listeners.
            lightLevelStatistics = new RunningStatistics();
        }

        synchronized (soundLevelConsumers) {
            for (SensorStatisticListener consumer : soundLevelConsumers) {
                consumer.onStatsChanged(soundLevelStatistics);
            }
            soundLevelStatistics = new RunningStatistics();
        }

        synchronized (soundPitchConsumers) {
            for (SensorStatisticListener consumer : soundPitchConsumers) {
                consumer.onStatsChanged(soundPitchStatistics);
            }
            soundPitchStatistics = new RunningStatistics();
        }

        synchronized (movementConsumers) {
            for (SensorStatisticListener consumer : movementConsumers) {
                consumer.onStatsChanged(movementStatistics);
            }
            movementStatistics = new RunningStatistics();
        }

        synchronized (conversationConsumers) {
            for (SensorStatisticListener consumer : conversationConsumers) {
                consumer.onStatsChanged(conversationStatistics);
            }
            conversationStatistics = new RunningStatistics();
        }
    }

    /**
     * Register the passed consumer. Note that as long as at least one consumer is
     * added, the StatisticFieldsManager will continue to operate!
     */
    public void registerStatisticField(SensorStatisticListener consumer) {
        // Add the consumer to their appropriate set, which avoids duplicate registrations.
        SensorType type = consumer.getSensorType();
        switch (type) {
            case LIGHT_LEVEL:
                synchronized (lightLevelConsumers) {
                    if (!lightLevelConsumers.contains(consumer)) {
                        lightLevelConsumers.add(consumer);
                    }
                }
                // Created on the first registration for this type. It is kept after unregistering,
                // so a listener that registers later continues from it.
                if (lightLevelStatistics == null) {
                    lightLevelStatistics = new RunningStatistics();
                }
                break;

            case SOUND_LEVEL:
                synchronized (soundLevelConsumers) {
                    if (!soundLevelConsumers.contains(consumer)) {
                        soundLevelConsumers.add(consumer);
                    }
                }
                if (soundLevelStatistics == null) {
                    soundLevelStatistics = new RunningStatistics();
                }
                break;

            case SOUND_PITCH:
                synchronized (soundPitchConsumers) {
                    if (!soundPitchConsumers.contains(consumer)) {
                        soundPitchConsumers.add(consumer);
                    }
                }
                if (soundPitchStatistics == null) {
                    soundPitchStatistics = new RunningStatistics();
                }
                break;

            case MOVEMENT:
                synchronized (movementConsumers) {
                    if (!movementConsumers.contains(consumer)) {
                        movementConsumers.add(consumer);
                    }
                }
                if (movementStatistics == null) {
                    movementStatistics = new RunningStatistics();
                }
                break;

            case CONVERSATION:
                synchronized (conversationConsumers) {
                    if (!conversationConsumers.contains(consumer)) {
                        conversationConsumers.add(consumer);
                    }
                }
                if (conversationStatistics == null) {
                    conversationStatistics = new RunningStatistics();
                }
                break;
        }
        // Any registration starts the manager, even if it was stopped before.
        mRunning.set(true);
    }

    /**
     * Removes the listener from its type's set. When every set is empty, the manager stops, but
     * the statistics objects are kept.
     */
    public void unregisterMicStreamListener(SensorStatisticListener statisticConsumer) {
        // Remove the consumer from their respective queue
        SensorType type = statisticConsumer.getSensorType();
        switch (type) {
            case LIGHT_LEVEL:
                synchronized (lightLevelConsumers) {
                    lightLevelConsumers.remove(statisticConsumer);
                }
                break;

            case SOUND_LEVEL:
                synchronized (soundLevelConsumers) {
                    soundLevelConsumers.remove(statisticConsumer);
                }
                break;

            case SOUND_PITCH:
                synchronized (soundPitchConsumers) {
                    soundPitchConsumers.remove(statisticConsumer);
                }
                break;

            case MOVEMENT:
                synchronized (movementConsumers) {
                    movementConsumers.remove(statisticConsumer);
                }
                break;

            case CONVERSATION:
                synchronized (conversationConsumers) {
                    conversationConsumers.remove(statisticConsumer);
                }
                break;
        }

        // We continue running as long as there is at least one consumer registered
        if (lightLevelConsumers.isEmpty() &&
                soundPitchConsumers.isEmpty() &&
                soundLevelConsumers.isEmpty() &&
                movementConsumers.isEmpty() &&
                conversationConsumers.isEmpty()) {
            mRunning.set(false);
        }
    }
}
