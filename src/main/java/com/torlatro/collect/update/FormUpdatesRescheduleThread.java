/*
 * Reschedules form update checks by calling FormUpdateUtils.rescheduleFromThread with zero.
 */
package com.torlatro.collect.update;

public class FormUpdatesRescheduleThread implements Runnable {
    @Override
    public void run() {
        FormUpdateUtils.rescheduleFromThread(0);
    }
}
