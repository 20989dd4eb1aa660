// Stand-in for the sensor-scheduling types of Google's open-source science app (not served by any
// registry), written from the audit code that calls them: see README, "Stand-ins".
package com.google.android.apps.forscience.whistlepunk.sensorapi;

/**
 * Receives the readings of a sensor stream: when, under which label (the field on screen), and
 * the value. Returns whether the reading was taken.
 */
public interface StreamConsumer {

    boolean addData(long timestampMillis, String label, double value);

}
