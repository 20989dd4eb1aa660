package com.torlatro.collect.common.concurrent;

/**
 * Told about each failed attempt to read a locked database, and about the final failure.
 */
public interface LockFailureReporter {

    void onIntermediateFailure(int attemptNumber, Exception e);

    void onFinalFailure();
}
