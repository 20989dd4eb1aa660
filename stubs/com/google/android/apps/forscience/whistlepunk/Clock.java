// Stand-in for the sensor-scheduling types of Google's open-source science app (not served by any
// registry), written from the audit code that calls them: see README, "Stand-ins".
package com.google.android.apps.forscience.whistlepunk;

/**
 * The time source that stamps sensor readings, in milliseconds.
 */
public interface Clock {

    long getNow();

}
