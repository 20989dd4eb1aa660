/*
 * Checked exception carrying a message and an optional cause for workspace operations.
 */
package com.torlatro.collect.android.workspace;

public class WorkspaceException extends Exception {
    public WorkspaceException(String error) {
        super(error);
    }

    public WorkspaceException(String error, Throwable cause) {
        super(error, cause);
    }
}
