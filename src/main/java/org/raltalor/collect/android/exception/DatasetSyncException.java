/*
 * Checked exception that carries a message and, optionally, an underlying cause.
 */
package org.raltalor.collect.android.exception;

public class DatasetSyncException extends Exception {

    public DatasetSyncException(String message, Throwable cause) {
        super(message, cause);
    }

    public DatasetSyncException(String message) {
        super(message);
    }
}
