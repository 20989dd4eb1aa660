/*
 * Checked exception whose message is the status string passed in.
 */
package com.torlatro.collect.common.exceptions;

public class InvalidStatusException extends Exception {

    public InvalidStatusException(String statusString) {
        super(statusString);
    }
}
