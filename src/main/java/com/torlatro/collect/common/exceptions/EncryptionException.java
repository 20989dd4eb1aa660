/*
 * Checked exception built from a message, a cause, or both.
 */
package com.torlatro.collect.common.exceptions;

public class EncryptionException extends Exception {
    public EncryptionException(String msg) {
        super(msg);
    }

    /**
     * The message becomes cause.toString(), or null when cause is null.
     */
    public EncryptionException(Throwable cause) {
        super(cause);
    }

    public EncryptionException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
