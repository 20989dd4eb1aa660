/*
 * Callback that receives the outcome of an asynchronous form validation.
 */
package com.torlatro.collect.android.task;

import com.torlatro.collect.common.tasks.ValidationResult;

public interface ValidateFormListener {
    void onValidationResult(ValidationResult result);
}
