package com.torlatro.collect.audit.audio;

import com.torlatro.collect.common.audit.audio.AudioAuditFieldBinaryBase;
import com.torlatro.collect.common.audit.audio.BaseAudioAuditFieldImpl;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.commons.audit.AuditConstants;
import com.torlatro.commons.utils.AppearanceUtils;
import com.torlatro.commons.utils.SharedUtils;

import java.io.File;
import java.io.IOException;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;

/**
 * Audio audit: records the microphone for one stretch of the survey. The stretch starts a number
 * of seconds into the form ("s", default 0) or when a given field shows ("s=fieldname"), and lasts
 * a number of seconds ("d", default 300) or until a given field shows ("d=fieldname"). The
 * recording's file name becomes the field's answer.
 */
public class AudioAuditFieldImpl extends AudioAuditFieldBinaryBase {

    private final BaseAudioAuditFieldImpl base;

    public AudioAuditFieldImpl(TreeElement auditElement, FormController formController, boolean forceFilenameUniqueness) {
        super(auditElement, formController, forceFilenameUniqueness);
        base = new BaseAudioAuditFieldImpl(auditElement);
    }

    public BaseAudioAuditFieldImpl getBase() {
        return base;
    }

    /**
     * A timed start: the recording begins once the form has been open that many seconds, counting
     * earlier sessions of the survey.
     */
    @Override
    public void surveyStarted() {
        if (!isActive()) {
            getFormController().getMessageLogger().error("Not an active audit field: " + toString());
            return;
        }
        if (base.isStartParameterTimeBased()) {
            long delayMillis = (base.getStartSeconds() - base.getDurationAtStartOfSession()) * 1000L;
            if (delayMillis <= 0) {
                startNow();
            } else {
                base.getTimer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        startNow();
                    }
                }, delayMillis);
            }
        }
    }

    private void startNow() {
        // seconds of a timed recording that earlier sessions already covered
        long recordedBefore = base.isStartParameterTimeBased() ?
                Math.max(0, base.getDurationAtStartOfSession() - base.getStartSeconds()) : 0;
        if (base.getDuration() != null && base.getDuration() <= recordedBefore) {
            return;
        }
        record(base.getTimer(), base.getDuration() == null ? null : base.getDuration() - recordedBefore);
    }

    /**
     * Showing the end field stops the recording, showing the start field starts it; a field-list
     * screen counts for each of its questions.
     */
    @Override
    public void onFormIndexActivated(FormIndex formIndex) throws IOException {
        if (!isActive() || !formIndex.isInForm()) {
            return;
        }
        if (base.getEndField() != null && isRecording() && isShowing(formIndex, base.getEndField())) {
            stopRecording();
        }
        if (base.getStartField() != null && !isRecording() && getAuditElement().getValue() == null
                && isShowing(formIndex, base.getStartField())) {
            startNow();
        }
    }

    private boolean isShowing(FormIndex formIndex, String configuredField) {
        return base.hasReachedOnConfiguredField(SharedUtils.getFieldNameForAuditing(formIndex), configuredField)
                || base.isFieldInFieldListGroup(formIndex, configuredField, getFormController());
    }

    @Override
    public void onFormIndexDeactivated(FormIndex formIndex) {
    }

    @Override
    public void finalizeAuditingProcess(FormController formController, boolean saveAnswer, boolean isFinal) throws IOException {
        base.getTimer().cancel();
        stopRecording();
    }

    @Override
    public File createTargetFile() {
        String instanceId = getFormController().extractCurrentInstanceId();
        String fileName = base.isStartParameterTimeBased() ?
                constructTimeBasedAuditFilename(getAuditElement(), instanceId, base.getStartSeconds(), forceFilenameUniqueness) :
                constructQuestionBasedAuditFilename(getAuditElement(), instanceId, forceFilenameUniqueness);
        return new File(getFormController().getInstancePath().getParentFile(), fileName);
    }

    /**
     * Instance "abc" and a start 30 seconds in give "AA_abc_AFTER_30S.m4a"; with uniqueness, for
     * field "aa", "AA_abc-aa_AFTER_30S.m4a".
     */
    public static String constructTimeBasedAuditFilename(TreeElement auditElement, String instanceId, int delaySeconds, boolean forceFilenameUniqueness) {
        return String.format(AuditConstants.TIMED_AUDIO_AUDIT_FILE_NAME_PATTERN,
                nameOf(auditElement, instanceId, forceFilenameUniqueness), delaySeconds, RECORDING_EXTENSION);
    }

    /**
     * Instance "abc" and start field "consent" give "AA_abc_consent.m4a".
     */
    public static String constructQuestionBasedAuditFilename(TreeElement auditElement, String instanceId, boolean forceFilenameUniqueness) {
        return String.format(AuditConstants.QUESTION_AUDIO_AUDIT_FILE_NAME_PATTERN,
                nameOf(auditElement, instanceId, forceFilenameUniqueness),
                AppearanceUtils.getAuditPropertyValueAsString(auditElement, AuditConstants.START_DELAY_ATTRIBUTE),
                RECORDING_EXTENSION);
    }

    private static String nameOf(TreeElement auditElement, String instanceId, boolean forceFilenameUniqueness) {
        return forceFilenameUniqueness ? instanceId + "-" + auditElement.getName() : instanceId;
    }

    @Override
    public Pattern getFilenamePattern() {
        return Pattern.compile(base.isStartParameterTimeBased() ?
                AuditConstants.getTimedAudioAuditFileNameRegex(getAllSupportedExtensions()) :
                AuditConstants.getQuestionAudioAuditFileNameRegex(base.getStartField(), getAllSupportedExtensions()));
    }

    @Override
    public int getPriority() {
        return base.getPriority();
    }
}
