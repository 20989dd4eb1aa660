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

/**
 * Stream audit led by the sensor auditing module using the linear acceleration (movement) sensor
 */
public class LinearAccelerationRawStreamField extends SensorStreamFieldBase {

    /**
     * The constructor only forwards to the base, which handles file setup and the audit limit.
     */
    public LinearAccelerationRawStreamField(TreeElement auditElement, FormController parent,
        boolean forceFilenameUniqueness, int auditLimit) {
        super(auditElement, parent, forceFilenameUniqueness,
            auditLimit);
    }

    @Override
    public Pattern getFilenamePattern() {
        return AuditConstants.SENSOR_MOVEMENT_AUDIT_FILE_NAME_REGEX_PATTERN;
    }

    @Override
    protected void prepareStream() {
        // we have a new audit stream to collect
        // We register this instance to the holder to listen to data coming out. Internally this may
        // start streaming and others can unregister
        Collect.getInstance().getLinearAccelerationStreamHolder().registerStreamListener(this);
    }

    /**
     * The listener is unregistered before the file is closed, so no new readings are handed over
     * once finishing begins.
     */
    @Override
    public void finalizeAuditingProcess(FormController formController, boolean currentPromptIsQuestion,
        boolean saveStatusRepo) throws IOException {
        // get the sensor holder and unregister this field from it
        SensorStreamHolder sensorStreamHolder =
            Collect.getInstance().getLinearAccelerationStreamHolder();
        if (sensorStreamHolder != null) {
            sensorStreamHolder.unregisterStreamListener(this);
        }
        finalizeOutputFile();

        // The file is attached as the answer only when the current prompt is a question. Otherwise
        // it is closed without an answer.
        if (currentPromptIsQuestion) {
            File targetFile = createTargetFile();
            saveAnswer(targetFile);
        }
    }

    /**
     * The audit file is placed next to the instance file.
     */
    @Override
    public File createTargetFile() {
        String instanceId = getFormController().extractCurrentInstanceId();
        String fileName = constructAuditFilename(getAuditElement(), instanceId, forceFilenameUniqueness);
        return new File(getFormController().getInstancePath().getParentFile(), fileName);
    }

    /**
     * Period defaults to 1. With uniqueness, instance "abc", field "mv" and period 2 give
     * "MV_abc-mv_PERIOD_2.csv". Without it the name is "MV_abc_PERIOD_2.csv", which every movement
     * field of the instance shares.
     */
    public static String constructAuditFilename(TreeElement auditElement, String instanceId, boolean forceFilenameUniqueness) {
        int period = AppearanceUtils.getAppearanceAttributeValueAsInteger(
            auditElement,
            AuditConstants.SENSOR_PERIOD_PARAMETER,
            AuditConstants.DEFAULT_SENSOR_PERIOD);
        if (forceFilenameUniqueness) {
            // add the field name to the file name
            return String.format("MV_%s_PERIOD_%s.csv", instanceId + "-" + auditElement.getName(),
                String.valueOf(period));
        }
        return String.format("MV_%s_PERIOD_%s.csv", instanceId, String.valueOf(period));
    }

    @Override
    public int getPriority() {
        return 1;
    }

    /**
     * Navigation is ignored: recording continues across all questions.
     */
    @Override
    public void onFormIndexActivated(FormIndex formIndex) throws IOException {
    }

    @Override
    public void onFormIndexDeactivated(FormIndex formIndex) {
    }

    @Override
    public void setResourcesAvailable(boolean resourcesAvailable) {
    }

}
