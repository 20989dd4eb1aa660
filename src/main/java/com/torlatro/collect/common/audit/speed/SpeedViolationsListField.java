/*
 * Speed-check audit field that keeps a comma-separated list of the fields where speed violations
 * happened. The constructor seeds the list from the element's existing answer, so a reopened form
 * keeps its earlier entries. Each violation adds the field's audit name at most once and rewrites
 * the whole joined list into the element. The remaining lifecycle callbacks do nothing.
 */
package com.torlatro.collect.common.audit.speed;

import com.torlatro.collect.common.audit.AuditFieldBase;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.commons.audit.AuditFieldSpeed;
import com.torlatro.commons.utils.SharedUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;

public class SpeedViolationsListField extends AuditFieldBase implements
        AuditFieldSpeed<FormController> {

    /**
     * Ordered list of field names without duplicates; it is the only state here and is written
     * back in full on every violation.
     */
    private List<String> fieldNames;

    public SpeedViolationsListField(TreeElement auditElement, FormController auditHost) {
        super(auditElement, auditHost);

        // A null answer starts an empty list; otherwise the stored text is split on commas and
        // trimmed, so "a, b" becomes [a, b] and is later written back as "a,b".
        IAnswerData value = auditElement.getValue();
        if (value == null) {
            fieldNames = new ArrayList<String>();
        } else {
            fieldNames = SharedUtils.splitTrimmed(value.getDisplayText(), ",");
        }
    }

    @Override
    public void onSpeedViolated(int answeredCount, FormIndex questionFormIndex) {
        String fieldName = SharedUtils.getFieldNameForAuditing(questionFormIndex);

        // A repeat violation on the same field leaves the list unchanged, but the value is still
        // written again below.
        if (!fieldNames.contains(fieldName)) {
            fieldNames.add(fieldName);
        }

        getFormController().getFormDef().setValue(
                new StringData(StringUtils.join(fieldNames, ",")),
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
