/*
 * Checked exception holding only a message, which callers must catch or declare.
 */
package com.torlatro.collect.common.exceptions;

public class CasesDBLockedException extends Exception {

    public CasesDBLockedException(String message) {
        super(message);
    }
}
