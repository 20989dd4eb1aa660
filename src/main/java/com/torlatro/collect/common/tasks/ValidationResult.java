/*
 * An immutable outcome of validation: a boxed result code, the index of the failing question when
 * known, and an error message. The two shorter constructors delegate to the three-argument one,
 * leaving either the index or the message null.
 */
package com.torlatro.collect.common.tasks;

import org.elrovex.core.model.FormIndex;

public class ValidationResult {
    /**
     * Boxed, so a null result is possible and unboxing it at a caller throws NullPointerException.
     */
    private final Integer result;
    private final FormIndex failedFormIndex;
    private final String errorMessage;

    public ValidationResult(Integer result, String errorMessage) {
        this(result, null, errorMessage);
    }

    public ValidationResult(Integer result, FormIndex failedFormIndex) {
        this(result, failedFormIndex, null);
    }

    public ValidationResult(Integer result, FormIndex failedFormIndex, String errorMessage) {
        this.result = result;
        this.failedFormIndex = failedFormIndex;
        this.errorMessage = errorMessage;
    }

    // Getters

    public String getErrorMessage() {
        return errorMessage;
    }

    public FormIndex getFailedFormIndex() {
        return failedFormIndex;
    }

    public Integer getResult() {
        return result;
    }
}
