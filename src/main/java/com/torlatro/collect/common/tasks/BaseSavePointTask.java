package com.torlatro.collect.common.tasks;

import com.torlatro.collect.common.listeners.SavePointListener;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.commons.audit.AuditingSavePointExceptionHandler;

import java.io.File;

/**
 * Writes a save point: the answers so far, as the instance XML, into the cache folder
 * (BaseSaveToDiskTask.savepointFile), where loading the instance again prefers it while it is
 * newer than the saved instance. The audits are told of it too.
 */
public class BaseSavePointTask {

    private static final Object LOCK = new Object();

    private final SavePointListener listener;
    private final FormController formController;

    public BaseSavePointTask(SavePointListener listener, FormController formController) {
        this.listener = listener;
        this.formController = formController;
    }

    /**
     * Returns null when the save point was written, else the error message. Audit failures go to
     * the handler and do not fail the save point.
     */
    public String runTask(AuditingSavePointExceptionHandler auditExceptionHandler, String cachePath) {
        synchronized (LOCK) {
            if (formController == null) {
                return "No form is open, so there is no save point to write.";
            }
            try {
                File savepoint = BaseSaveToDiskTask.savepointFile(formController.getInstancePath(), cachePath);
                BaseSaveToDiskTask.exportXmlFile(formController.getFilledInFormXml(), savepoint.getAbsolutePath());
                formController.getAuditManager().onSavePoint(formController, auditExceptionHandler);
                return null;
            } catch (Exception e) {
                return "Could not write the save point: " + e.getMessage();
            }
        }
    }

    public SavePointListener getListener() {
        return listener;
    }
}
