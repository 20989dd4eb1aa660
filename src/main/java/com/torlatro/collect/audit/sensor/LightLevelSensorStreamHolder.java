/*
 * Streams ambient light readings from the device's default light sensor while any stream or
 * statistic consumer is registered with the base class. startStreamingData registers this holder
 * as the Android sensor listener and builds a DataRefresher timed by form time. That refresher has
 * this holder as its stream consumer, so the values it emits reach addData in the base class.
 * onSensorChanged hands each light value to the refresher. stopStreamingData unregisters the
 * listener and stops the refresher, and the shared mRunning flag keeps repeated starts from
 * rebuilding it and drops events after a stop.
 */
package com.torlatro.collect.audit.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.android.apps.forscience.javalib.DataRefresher;
import com.google.android.apps.forscience.whistlepunk.sensorapi.StreamConsumer;
import com.google.android.apps.forscience.whistlepunk.sensors.SystemScheduler;
import com.torlatro.collect.common.audit.sensor.SensorType;
import com.torlatro.collect.common.logic.FormController;

import java.util.concurrent.atomic.AtomicBoolean;

import org.raltalor.collect.android.application.Collect;

/**
 * This sensor manager will provide the information from the ambient light level sensor.
 */
public class LightLevelSensorStreamHolder extends SensorStreamHolderBase
    implements SensorEventListener, StreamConsumer {

    private static final int LIGHT_SENSOR_REFRESH_RATE = 100;

    private DataRefresher mDataRefresher;
    /**
     * One scheduler per holder, reused by every refresher built on a restart.
     */
    private final SystemScheduler mScheduler = new SystemScheduler();
    private final AtomicBoolean mRunning = new AtomicBoolean(false);

    public LightLevelSensorStreamHolder() {
        super(SensorType.LIGHT_LEVEL);
    }

    @Override
    protected void startStreamingData() {
        // start streaming if anyone is listening or is some active statistic gathering running
        if (streamHolderConsumers.isEmpty() && statConsumersCount.get() == 0) {
            return;
        }

        // if it is running, we don't need to restart it
        if (mRunning.get()) {
            return;
        }

        SensorManager sensorManager =
            (SensorManager) Collect.getInstance().getSystemService(Context.SENSOR_SERVICE);
        Sensor lightSensor = null;
        if (sensorManager != null) {
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        }
        FormController formController = Collect.getInstance().getFormController();
        if (lightSensor == null) {
            // the light sensor is not available, show error and bail out
            onSensorError("Light sensor not available in this device.");
        } else {
            formController.getMessageLogger().warn("Started streaming light level...   "
                + toString());
            mDataRefresher = new DataRefresher(
                mScheduler, new JRClockImpl(), LIGHT_SENSOR_REFRESH_RATE);
            mDataRefresher.setStreamConsumer(this);
            mDataRefresher.setFormController(formController);
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_UI);
        }
        // Set even when the sensor is missing, so later start calls return at the running check
        // and the error toast is not shown again until stopStreamingData clears the flag.
        mRunning.set(true);
    }

    @Override
    protected void stopStreamingData() {
        SensorManager sensorManager =
            (SensorManager) Collect.getInstance().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }

        if (mDataRefresher != null) {
            mDataRefresher.stopStreaming();
        }

        mRunning.set(false);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // ignore readings once streaming has stopped
        synchronized (mRunning) {
            // Events delivered after stopStreamingData has cleared the flag are dropped here
            // before they reach the refresher.
            if (!mRunning.get()) {
                // Recording has stopped
                return;
            }
        }

        if (mDataRefresher != null) {
            // For TYPE_LIGHT, values[0] is the ambient light level in lux; it is the only
            // component used.
            mDataRefresher.setValue(event.values[0]);
            mDataRefresher.startStreaming();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // nothing at this moment
    }

}
