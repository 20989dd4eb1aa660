package com.torlatro.collect.common.listeners;

import com.torlatro.collect.common.tasks.ProgressNotifier;
import com.torlatro.collect.common.tasks.SaveAndBackupResult;

/**
 * Progress and outcome of saving a filled-in form.
 */
public interface FormSavedListener extends ProgressNotifier {

    void savingComplete(SaveAndBackupResult saveAndBackupResult);
}
