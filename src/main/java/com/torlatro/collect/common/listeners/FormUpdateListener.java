package com.torlatro.collect.common.listeners;

/**
 * Progress and completion of a form update check. The calls may come from a worker thread.
 */
public interface FormUpdateListener {

    void onFormUpdateCheckProgress(String message);

    void onFormUpdateCheckComplete();
}
