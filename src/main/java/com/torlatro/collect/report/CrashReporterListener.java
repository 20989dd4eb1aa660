/*
 * Receives the outcome of a CrashReporter upload on the main thread.
 */
package com.torlatro.collect.report;

public interface CrashReporterListener {
    void onResult(String result);
}
