// Stand-in for the sensor-scheduling types of Google's open-source science app (not served by any
// registry), written from the audit code that calls them: see README, "Stand-ins".
package com.google.android.apps.forscience.javalib;

import com.google.android.apps.forscience.whistlepunk.Clock;
import com.google.android.apps.forscience.whistlepunk.sensorapi.StreamConsumer;
import com.google.android.apps.forscience.whistlepunk.sensors.SystemScheduler;
import com.torlatro.collect.common.logic.FormController;

/**
 * Turns a sensor's irregular readings into a regular stream: once started, it hands the latest
 * value to its consumer every refresh interval, stamped by its clock and labelled with the field
 * the form shows at that moment.
 */
public class DataRefresher {

    private final SystemScheduler scheduler;
    private final Clock clock;
    private final int refreshMillis;
    private StreamConsumer streamConsumer;
    private FormController formController;
    private double value;
    private boolean streaming;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (streamConsumer != null) {
                String label = formController == null ? null : formController.getCurrentFieldNameForSensorDataOutput();
                streamConsumer.addData(clock.getNow(), label, value);
            }
            scheduler.schedule(refreshMillis, this);
        }
    };

    public DataRefresher(SystemScheduler scheduler, Clock clock, int refreshMillis) {
        this.scheduler = scheduler;
        this.clock = clock;
        this.refreshMillis = refreshMillis;
    }

    public void setStreamConsumer(StreamConsumer streamConsumer) {
        this.streamConsumer = streamConsumer;
    }

    public void setFormController(FormController formController) {
        this.formController = formController;
    }

    public void setValue(double value) {
        this.value = value;
    }

    /**
     * Starts the refreshes with the current value; does nothing while they already run.
     */
    public void startStreaming() {
        if (!streaming) {
            streaming = true;
            refresh.run();
        }
    }

    public void stopStreaming() {
        streaming = false;
        scheduler.unschedule(refresh);
    }
}
