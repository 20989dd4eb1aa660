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
 * Records the conversation stream to a CSV file saved in the instance folder.
 */
public class ConversationRawStreamField extends SensorStreamFieldBase {
    public ConversationRawStreamField(TreeElement auditElement, FormController formControllerWrapper, boolean overwriteIfOverlaps, int priority) {
        super(auditElement, formControllerWrapper, overwriteIfOverlaps, priority);
    }

    @Override
    public Pattern getFilenamePattern() {
        return AuditConstants.CONVERSATION_AUDIT_FILE_NAME_REGEX_PATTERN;
    }

    @Override
    protected void prepareStream() {
        // register as a listener of the conversation stream
        Collect.getInstance().getConversationStreamHolder().registerStreamListener(this);
    }

    @Override
    public void finalizeAuditingProcess(FormController formControllerWrapper, boolean updateValue, boolean isFinal) throws IOException {
        // remove listener
        SensorStreamHolder conversationStreamHolder = Collect.getInstance().getConversationStreamHolder();
        if(conversationStreamHolder != null){
            conversationStreamHolder.unregisterStreamListener(this);
        }

        // The file is finalized before the answer points at it, so the saved file is complete.
        finalizeOutputFile();

        // With updateValue false the file is still finalized, but the answer is left unchanged.
        if(updateValue) {
            // update value of the audit field
            File temporaryAuditFile = createTargetFile();
            saveAnswer(temporaryAuditFile);
        }
    }

    @Override
    public File createTargetFile() {
        String instanceId = getFormController().extractCurrentInstanceId();
        String filename = constructAuditFilename(getAuditElement(), instanceId, forceFilenameUniqueness);
        File instanceDir = getFormController().getInstancePath().getParentFile();
        return new File(instanceDir, filename);
    }

    /**
     * period defaults to 1 when the appearance lacks it. For instance "abc" and period 1, this
     * gives "CV_abc_PERIOD_1.csv". With the flag and field "conv" it gives
     * "CV_abc-conv_PERIOD_1.csv". Without the flag, fields with the same period share a name.
     */
    public static String constructAuditFilename(TreeElement auditElement, String instanceId, boolean overwriteIfOverlaps) {
        int period = AppearanceUtils.getAppearanceAttributeValueAsInteger(auditElement, AuditConstants.SENSOR_PERIOD_PARAMETER, AuditConstants.DEFAULT_SENSOR_PERIOD);
        if(overwriteIfOverlaps){
            return String.format("CV_%s_PERIOD_%s.csv", instanceId + "-" + auditElement.getName(), String.valueOf(period));
        }
        return String.format("CV_%s_PERIOD_%s.csv", instanceId, String.valueOf(period));
    }

    /**
     * Always 1, whatever priority was passed to the constructor.
     */
    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public void setResourcesAvailable(boolean resourcesAvailable) {

    }

    @Override
    public void onFormIndexActivated(FormIndex index) throws IOException {

    }

    @Override
    public void onFormIndexDeactivated(FormIndex index) {

    }
}
