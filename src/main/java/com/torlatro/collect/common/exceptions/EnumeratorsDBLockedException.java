/*
 * Thrown when the enumerators DB read lock is held; getEnumerators sleeps and retries.
 */
package com.torlatro.collect.common.exceptions;

public class EnumeratorsDBLockedException extends Exception {

    public EnumeratorsDBLockedException(String message) {
        super(message);
    }
}
