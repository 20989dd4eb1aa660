/*
 * Speed-check audit field that keeps a single integer answer. Each reported speed violation
 * overwrites the audit element's value with the answered count passed in, and the other lifecycle
 * callbacks do nothing.
 */
package com.torlatro.collect.common.audit.speed;

import com.torlatro.collect.common.audit.AuditFieldBase;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.commons.audit.AuditFieldSpeed;

import java.io.IOException;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IntegerData;
import org.elrovex.core.model.instance.TreeElement;

public class SpeedViolationsCountField extends AuditFieldBase implements
        AuditFieldSpeed<FormController> {

    public SpeedViolationsCountField(TreeElement auditElement, FormController auditHost) {
        super(auditElement, auditHost);
    }

    @Override
    public void onSpeedViolated(int answeredCount, FormIndex questionFormIndex) {
        // The count is not added to the stored value, so the latest call wins: after violations
        // reported with counts 3 and then 7, the element holds 7.
        getFormController().getFormDef().setValue(
                new IntegerData(answeredCount),
                getAuditElement().getRef(),
                getAuditElement(),
                true);
    }

    @Override
    public void surveyStarted() {
    }

    @Override
    public void onFormIndexDeactivated(FormIndex formIndex) {
    }

    @Override
    public void onFormIndexActivated(FormIndex formIndex) throws IOException {
    }

    @Override
    public void finalizeAuditingProcess(FormController auditHost, boolean includeCurrentAnswer,
                                        boolean finalizeForm) throws IOException {
    }

}
