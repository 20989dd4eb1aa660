package org.raltalor.collect.android.listeners;

import com.torlatro.collect.common.tasks.ProgressNotifier;

import org.raltalor.collect.android.tasks.FormLoaderTask;

/**
 * Progress and outcome of loading a form (FormLoaderTask).
 */
public interface FormLoaderListener extends ProgressNotifier {

    void loadingComplete(FormLoaderTask task);

    void loadingError(String errorMessage);
}
