/*
 * Streams movement readings from the device's default linear acceleration sensor while any stream
 * or statistic consumer is registered with the base class. startStreamingData registers this
 * holder as the Android sensor listener and creates a DataRefresher timed by form time, which
 * feeds addData through this holder as its stream consumer. onSensorChanged turns each three-axis
 * event into a single magnitude for that refresher. stopStreamingData unregisters the listener and
 * stops the refresher, and mRunning keeps repeated starts from rebuilding it and drops events
 * after a stop.
 */
package com.torlatro.collect.audit.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.android.apps.forscience.javalib.DataRefresher;
import com.google.android.apps.forscience.whistlepunk.sensors.SystemScheduler;
import com.torlatro.collect.common.audit.sensor.SensorType;
import com.torlatro.collect.common.logic.FormController;

import java.util.concurrent.atomic.AtomicBoolean;

import org.raltalor.collect.android.application.Collect;

public class LinearAccelerationSensorStreamHolder extends SensorStreamHolderBase
    implements SensorEventListener {

    /**
     * Passed to each DataRefresher as its refresh rate; the light holder uses the same value.
     */
    private static final int MOVEMENT_SENSOR_REFRESH_RATE = 100;

    private DataRefresher mDataRefresher;
    private final SystemScheduler mScheduler = new SystemScheduler();
    private final AtomicBoolean mRunning = new AtomicBoolean(false);


    public LinearAccelerationSensorStreamHolder() {
        super(SensorType.MOVEMENT);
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
        Sensor linearAccelerationSensor = null;
        if (sensorManager != null) {
            linearAccelerationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        }
        FormController formController = Collect.getInstance().getFormController();
        if (linearAccelerationSensor == null) {
            onSensorError("The movement sensor is not available in this device.");
        } else {
            formController.getMessageLogger().warn("Started streaming linear acceleration... "
                + toString());
            mDataRefresher =
                new DataRefresher(mScheduler, new JRClockImpl(), MOVEMENT_SENSOR_REFRESH_RATE);
            mDataRefresher.setStreamConsumer(this);
            mDataRefresher.setFormController(formController);
            sensorManager
                .registerListener(this, linearAccelerationSensor, SensorManager.SENSOR_DELAY_UI);
        }
        // Set even when the sensor is missing, so further start calls stop at the running check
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
            // before reaching the refresher.
            if (!mRunning.get()) {
                // Recording has stopped
                return;
            }
        }

        if (mDataRefresher != null) {
            // Only the length of the acceleration vector is kept, so direction is lost: x=3, y=4,
            // z=0 gives sqrt(9+16+0)=5. Linear acceleration excludes gravity, so a device at rest
            // reads near zero.
            double magnitude = Math.sqrt((event.values[0] * event.values[0])
                + (event.values[1] * event.values[1])
                + (event.values[2] * event.values[2]));
            mDataRefresher.setValue(magnitude);
            mDataRefresher.startStreaming();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // Do nothing
    }

}
