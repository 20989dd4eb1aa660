package com.torlatro.collect.common.tasks;

import com.torlatro.collect.common.listeners.SavePointListener;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.commons.audit.AuditingSavePointExceptionHandler;

import java.io.File;

import org.elrovex.core.model.instance.TreeElement;

/**
 * Writes a save point: the answers so far, as the instance XML with the form's case id, into the
 * cache folder (BaseSaveToDiskTask.savepointFile), where loading the instance again prefers it
 * while it is newer than the saved instance. The audits are told of it too.
 */
public class BaseSavePointTask {

    /** The root attribute under which a save point keeps the form's case id (see BaseFormLoaderTask.importData). */
    public static final String CASE_ID_ATTRIBUTE = "caseid";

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
                TreeElement root = formController.getInstance().getRoot();
                root.setAttribute(null, CASE_ID_ATTRIBUTE, formController.getFormDef().getCaseId());
                try {
                    BaseSaveToDiskTask.exportXmlFile(formController.getFilledInFormXml(), savepoint.getAbsolutePath());
                } finally {
                    root.setAttribute(null, CASE_ID_ATTRIBUTE, null);
                }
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
