/*
 * Gives sensor timestamps in form time: each call reads the loaded form's refreshed duration in
 * milliseconds.
 */
package com.torlatro.collect.audit.sensor;

import com.google.android.apps.forscience.whistlepunk.Clock;
import com.torlatro.collect.common.logic.FormController;

import org.raltalor.collect.android.application.Collect;

/**
 * A simple Clock implementation for ElroVex based on the form's refreshed duration.
 */
public class JRClockImpl implements Clock {

    @Override
    public long getNow() {
        FormController formController = Collect.getInstance().getFormController();
        if (formController != null) {
            return formController.getFormDef()
                .getMainInstance()
                .getRefreshedDurationMillis();
        } else {
            // With no form loaded there is no form time, so the clock reports zero.
            return 0;
        }
    }

}
