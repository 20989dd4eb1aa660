/*
 * Checked exception pairing a message with a boxed Integer status code; getStatusCode returns it
 * unchanged, possibly null.
 */
package com.torlatro.collect.common.exceptions;

public class CasesException extends Exception {
    private final Integer statusCode;

    public CasesException(Integer statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public Integer getStatusCode() {
        return this.statusCode;
    }
}
