package com.torlatro.collect.common.audit;

import com.torlatro.collect.common.logic.FormController;
import com.torlatro.commons.audit.AuditFieldSpeed;
import com.torlatro.commons.audit.AuditUtils;
import com.torlatro.commons.audit.AuditingSavePointExceptionHandler;
import com.torlatro.commons.audit.SpeedViolationsManager;
import com.torlatro.commons.utils.SharedUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;

/**
 * Finds speed violations: a question with a minimum_seconds attribute that is left sooner, in
 * form time, than that many seconds. Each question counts once per survey. The speed fields are
 * told of each violation with the number counted so far. The question on screen, when it showed
 * and the questions that violated are kept as attributes of the instance root, so they carry over
 * save points and later sessions.
 */
public class SpeedViolationsManagerImpl implements SpeedViolationsManager<FormController> {

    private final FormController formController;
    private final List<AuditFieldSpeed<FormController>> speedFields = new ArrayList<>();
    private final boolean speedViolationsEnabled;

    @SuppressWarnings("unchecked")
    public SpeedViolationsManagerImpl(FormController formController, AuditFieldSpeed countField,
                                      AuditFieldSpeed listField, AuditFieldSpeed audioField,
                                      boolean speedViolationsEnabled) {
        this.formController = formController;
        this.speedViolationsEnabled = speedViolationsEnabled;
        for (AuditFieldSpeed field : Arrays.asList(countField, listField, audioField)) {
            if (field != null) {
                speedFields.add(field);
            }
        }
    }

    @Override
    public void onFormIndex(FormIndex index) {
        if (!speedViolationsEnabled) {
            return;
        }
        FormDef formDef = formController.getFormDef();
        long now = formDef.getMainInstance().getRefreshedDurationMillis();
        String lastViewed = AuditUtils.getLastViewedFieldForSpeed(formDef);
        if (lastViewed != null) {
            // the same screen shown again goes on counting from when it first showed
            if (index.isInForm() && lastViewed.equals(index.getReference().toString(true))) {
                return;
            }
            FormIndex lastIndex = formController.getIndexFromXPath(lastViewed);
            if (lastIndex != null) {
                checkSpeed(formDef, lastIndex, now - AuditUtils.getLastViewedFieldTimestampForSpeed(formDef));
            }
        }
        AuditUtils.setLastViewedFieldForSpeed(formDef, index.isInForm() ? index.getReference() : null);
        AuditUtils.setLastViewedFieldTimestampForSpeed(formDef, now);
    }

    private void checkSpeed(FormDef formDef, FormIndex index, long shownMillis) {
        Double minimumSeconds = AuditUtils.getMinimumSecondsLimit(index, formDef);
        if (minimumSeconds == null || shownMillis >= minimumSeconds * 1000) {
            return;
        }
        String fieldName = SharedUtils.getFieldNameForAuditing(index);
        List<String> violatingFields = new ArrayList<>(AuditUtils.getSpeedAuditedFields(formDef));
        if (violatingFields.contains(fieldName)) {
            return;
        }
        violatingFields.add(fieldName);
        AuditUtils.setSpeedAuditedFields(formDef, violatingFields);
        formController.getMessageLogger().warn("Speed violation " + violatingFields.size() + ": " + fieldName
                + " left after " + shownMillis + " ms");
        for (AuditFieldSpeed<FormController> field : speedFields) {
            field.onSpeedViolated(violatingFields.size(), index);
        }
    }

    /**
     * The state is in the instance, which the save point writes.
     */
    @Override
    public void onSavePoint(FormController instance, AuditingSavePointExceptionHandler saveExceptionHandler) {
    }

    /**
     * The speed fields are finalized with the other audit fields.
     */
    @Override
    public void onSurveyFinished(FormController instance, boolean isFinalized) {
    }

    @Override
    public void onSurveyDiscarded(FormController instance) {
    }

    /**
     * The audio field hears of the microphone with the other audit fields.
     */
    @Override
    public void setMicAvailable(boolean available) {
    }
}
