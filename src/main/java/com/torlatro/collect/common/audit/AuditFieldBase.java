package com.torlatro.collect.common.audit;

import com.torlatro.collect.common.logic.FormController;
import com.torlatro.commons.audit.AuditField;
import com.torlatro.commons.audit.AuditUtils;

import org.elrovex.core.model.instance.TreeElement;

/**
 * Base of the audit fields: the form element the field writes to, the form it audits and
 * whether it runs in this survey.
 */
public abstract class AuditFieldBase implements AuditField<FormController> {

    private final TreeElement auditElement;
    private final FormController formController;
    private boolean active;

    public AuditFieldBase(TreeElement auditElement, FormController formController) {
        this.auditElement = auditElement;
        this.formController = formController;
    }

    @Override
    public TreeElement getAuditElement() {
        return auditElement;
    }

    public FormController getFormController() {
        return formController;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Whether the audit manager chose this field in an earlier session of the survey (the
     * re-audit list on the instance root names it).
     */
    protected boolean isMarkedAsResumable() {
        return AuditUtils.isFieldNameResumable(auditElement.getName(), formController.getFormDef());
    }

    /**
     * Fields that keep their state in the instance go on when the survey is edited.
     */
    @Override
    public boolean canResumeOnEdit(FormController formController) {
        return true;
    }

    /**
     * The extensions of the files the field writes, each with its leading dot.
     */
    protected String[] getAllSupportedExtensions() {
        return new String[0];
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + auditElement.getName() + ", active=" + active;
    }
}
