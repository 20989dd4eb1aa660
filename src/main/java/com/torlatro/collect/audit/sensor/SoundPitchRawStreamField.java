/*
 * An audit field that records the pitch stream into a CSV file and attaches that file to the form.
 * prepareStream subscribes it to the app's sound pitch stream holder. finalizeAuditingProcess
 * unsubscribes it and finalizes the output. Only when throttleChecked is true does it also create
 * the target file beside the instance and save it as the field's answer. The file name is built
 * from the instance id, optionally the element name, and the element's sensor period appearance
 * attribute.
 */
package com.torlatro.collect.audit.sensor;

import com.torlatro.collect.common.audit.sensor.SensorStreamHolder;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.commons.audit.AuditConstants;
import com.torlatro.commons.utils.AppearanceUtils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.raltalor.collect.android.application.Collect;

public class SoundPitchRawStreamField extends SensorStreamFieldBase {

    public SoundPitchRawStreamField(TreeElement auditElement, FormController formController, boolean shouldEnforceFilenameUniqueness, int sequenceIndex) {
        super(auditElement, formController, shouldEnforceFilenameUniqueness, sequenceIndex);
    }

    @Override
    public Pattern getFilenamePattern() {
        return AuditConstants.SENSOR_SOUND_PITCH_AUDIT_FILE_NAME_REGEX_PATTERN;
    }

    @Override
    protected void prepareStream() {
        Collect.getInstance().getSoundPitchStreamHolder().registerStreamListener(this);
    }

    @Override
    public void finalizeAuditingProcess(FormController formController, boolean throttleChecked, boolean logIntervalsOnExit) throws IOException {
        SensorStreamHolder streamHolder = Collect.getInstance().getSoundPitchStreamHolder();
        // A missing holder is skipped. The listener is removed before the output file is
        // finalized.
        if(streamHolder != null)
            streamHolder.unregisterStreamListener(this);        
        
        finalizeOutputFile();

        if(throttleChecked) {
            File targetLocalizedFile = createTargetFile();
            saveAnswer(targetLocalizedFile);
        }
    }

    @Override
    public File createTargetFile() {
        String employedInstanceId = getFormController().extractCurrentInstanceId();
        String soundPitchFileName = constructAuditFilename(getAuditElement(), employedInstanceId, forceFilenameUniqueness);
        // The CSV goes into the same directory as the instance file.
        return new File(getFormController().getInstancePath().getParentFile(), soundPitchFileName);
    }

    public static String constructAuditFilename(TreeElement auditElement, String employedInstanceId, boolean forceFilenameUniqueness) {

      // AuditConstants.DEFAULT_SENSOR_PERIOD is passed as the fallback for the period parameter.
      int logFrequency = AppearanceUtils.getAppearanceAttributeValueAsInteger(auditElement, AuditConstants.SENSOR_PERIOD_PARAMETER, AuditConstants.DEFAULT_SENSOR_PERIOD);

      // For example, instance id "abc", element "pitch1" and period 1000 give
      // "SP_abc-pitch1_PERIOD_1000.csv". Without uniqueness the name is "SP_abc_PERIOD_1000.csv",
      // so two pitch fields in one instance would get the same file name.
      if (forceFilenameUniqueness) {
        return String.format(
          "SP_%s_PERIOD_%s.csv", 
          employedInstanceId + "-" + auditElement.getName(), 
          String.valueOf(logFrequency)
        );
      }

      else {
        return String.format(
          "SP_%s_PERIOD_%s.csv",
          employedInstanceId,
          String.valueOf(logFrequency)
        );
      }
    }

    @Override
    public int getPriority() {
        return 1;
    }

    /**
     * The stream keeps recording regardless of which question is active, so navigation and
     * resource changes need no handling.
     */
    @Override
    public void onFormIndexActivated(FormIndex index) throws IOException {
        // no-op
    }

    @Override
    public void onFormIndexDeactivated(FormIndex exitIndex) {
        // no-op
    }

    @Override
    public void setResourcesAvailable(boolean areResourcesAvailable) {
        // no-op
    }
}
