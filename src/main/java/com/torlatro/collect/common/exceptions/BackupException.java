/*
 * Checked exception carrying a message and, optionally, the throwable that caused the failure.
 */
package com.torlatro.collect.common.exceptions;

public class BackupException extends Exception {
    public BackupException(String message) { super(message); }

    public BackupException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
