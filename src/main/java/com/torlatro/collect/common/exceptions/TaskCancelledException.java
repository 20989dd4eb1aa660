/*
 * Checked exception carrying a message and the File passed in, returned as-is by getFile.
 */
package com.torlatro.collect.common.exceptions;

import java.io.File;

public class TaskCancelledException extends Exception {
    private File file;

    public TaskCancelledException(File file, String message) {
        super(message);
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
