/*
 * Unchecked exception, so callers need not declare it; takes a message and optionally a cause.
 */
package com.torlatro.collect.common.exceptions;

public class InvalidSyntaxException extends RuntimeException {
    public InvalidSyntaxException (String message) {
        super(message);
    }

    public InvalidSyntaxException(String message, Throwable e) {
        super(message, e);
    }
}
