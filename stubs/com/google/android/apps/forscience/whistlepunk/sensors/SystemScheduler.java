// Stand-in for the sensor-scheduling types of Google's open-source science app (not served by any
// registry), written from the audit code that calls them: see README, "Stand-ins".
package com.google.android.apps.forscience.whistlepunk.sensors;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs scheduled work on the main thread, after a delay.
 */
public class SystemScheduler {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void schedule(long delayMillis, Runnable doThis) {
        handler.postDelayed(doThis, delayMillis);
    }

    public void unschedule(Runnable doThis) {
        handler.removeCallbacks(doThis);
    }
}
