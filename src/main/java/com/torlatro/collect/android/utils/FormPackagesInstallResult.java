/*
 * An immutable result of installing form packages: the number that failed and a message describing
 * the outcome, both set once in the constructor.
 */
package com.torlatro.collect.android.utils;

public class FormPackagesInstallResult {
    private final int failedCount;
    private final String message;

    public FormPackagesInstallResult(int failedCount, String message) {
        this.failedCount = failedCount;
        this.message = message;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public String getMessage() {
        return message;
    }
}
