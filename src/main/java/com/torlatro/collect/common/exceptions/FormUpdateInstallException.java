/*
 * Checked exception carrying a message, optionally with the throwable that caused it.
 */
package com.torlatro.collect.common.exceptions;

public class FormUpdateInstallException extends Exception {
    public FormUpdateInstallException(String message) { super(message); }

    public FormUpdateInstallException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
