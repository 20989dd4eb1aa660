package org.raltalor.collect.android.exception;

/**
 * A parameter of an external app's intent could not be evaluated in the form.
 */
public class ExternalParamsException extends Exception {

    public ExternalParamsException(String message, Throwable cause) {
        super(message, cause);
    }
}
