/*
 * Thrown when the enumerator id format options file can't be read or parsed.
 */
package com.torlatro.collect.common.exceptions;

public class EnumeratorsException extends Exception {

    public EnumeratorsException(String message) { super(message); }
}
