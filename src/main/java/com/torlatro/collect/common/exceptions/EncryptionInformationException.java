/*
 * Checked exception that carries only a message string.
 */
package com.torlatro.collect.common.exceptions;

public class EncryptionInformationException extends Exception {
    public EncryptionInformationException(String msg) {
        super(msg);
    }
}
