package com.torlatro.collect.audit.speed;

import com.torlatro.collect.common.audit.audio.AudioAuditFieldBinaryBase;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.commons.audit.AuditConstants;
import com.torlatro.commons.audit.AuditFieldSpeed;
import com.torlatro.commons.utils.AppearanceUtils;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.regex.Pattern;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;

/**
 * Speed-violation audio audit: once the survey counts a given number of speed violations ("v",
 * default 5), it records the microphone for a number of seconds ("d", default 120). The
 * recording's file name becomes the field's answer.
 */
public class SpeedViolationsAudioField extends AudioAuditFieldBinaryBase implements AuditFieldSpeed<FormController> {

    private final int violationsThreshold;
    private final int durationSeconds;
    private final Timer timer;

    public SpeedViolationsAudioField(TreeElement auditElement, FormController formController, boolean forceFilenameUniqueness) {
        super(auditElement, formController, forceFilenameUniqueness);
        violationsThreshold = violationsThreshold(auditElement);
        durationSeconds = AppearanceUtils.getAppearanceAttributeValueAsInteger(auditElement,
                AuditConstants.DURATION_ATTRIBUTE, AuditConstants.DEFAULT_VIOLATIONS_DURATION);
        timer = new Timer("Audit timer for " + auditElement.getName());
    }

    private static int violationsThreshold(TreeElement auditElement) {
        return AppearanceUtils.getAppearanceAttributeValueAsInteger(auditElement,
                AuditConstants.SPEED_VIOLATIONS_ATTRIBUTE, AuditConstants.DEFAULT_VIOLATIONS_THRESHOLD);
    }

    @Override
    public void onSpeedViolated(int answeredCount, FormIndex questionFormIndex) {
        if (!isActive() || answeredCount < violationsThreshold || isRecording() || getAuditElement().getValue() != null) {
            return;
        }
        record(timer, (long) durationSeconds);
    }

    @Override
    public void finalizeAuditingProcess(FormController formController, boolean saveAnswer, boolean isFinal) throws IOException {
        timer.cancel();
        stopRecording();
    }

    @Override
    public File createTargetFile() {
        String fileName = constructAuditFilename(getAuditElement(), getFormController().extractCurrentInstanceId(), forceFilenameUniqueness);
        return new File(getFormController().getInstancePath().getParentFile(), fileName);
    }

    /**
     * Instance "abc" and the default threshold give "SVAA_abc_AFTER_5v.m4a"; with uniqueness, for
     * field "sva", "SVAA_abc-sva_AFTER_5v.m4a".
     */
    public static String constructAuditFilename(TreeElement auditElement, String instanceId, boolean forceFilenameUniqueness) {
        String name = forceFilenameUniqueness ? instanceId + "-" + auditElement.getName() : instanceId;
        return String.format(AuditConstants.SPEED_VIOLATION_AUDIO_AUDIT_FILE_NAME_PATTERN, name,
                violationsThreshold(auditElement), RECORDING_EXTENSION);
    }

    @Override
    public Pattern getFilenamePattern() {
        return Pattern.compile(AuditConstants.getSpeedViolationsAudioAuditFileNameRegex(getAllSupportedExtensions()));
    }

    @Override
    public int getPriority() {
        return 1;
    }

    /**
     * The recording follows the violations, not the questions shown.
     */
    @Override
    public void surveyStarted() {
    }

    @Override
    public void onFormIndexActivated(FormIndex formIndex) throws IOException {
    }

    @Override
    public void onFormIndexDeactivated(FormIndex formIndex) {
    }
}
