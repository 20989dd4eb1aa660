/*
 * A callback contract for reporting progress as top-level steps and finer sub-steps, and for
 * restoring event notification on a form controller.
 */
package com.torlatro.collect.common.tasks;

import com.torlatro.collect.common.logic.FormController;

public interface ProgressNotifier {

    void onProgressStep(String message);

    void onProgressSubStep(String message);

    void restoreEventNotifier(FormController formController);

}
