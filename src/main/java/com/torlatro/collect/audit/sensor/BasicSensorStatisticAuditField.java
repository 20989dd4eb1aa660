package com.torlatro.collect.audit.sensor;

import android.util.Log;

import com.torlatro.collect.common.audit.AuditFieldBase;
import com.torlatro.collect.common.audit.RunningStatistics;
import com.torlatro.collect.common.audit.StatisticFieldsManager;
import com.torlatro.collect.common.audit.sensor.SensorStatisticListener;
import com.torlatro.collect.common.audit.sensor.SensorType;
import com.torlatro.collect.common.audit.sensor.StatType;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;

import java.io.IOException;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.DecimalData;
import org.elrovex.core.model.instance.TreeElement;
import org.json.JSONException;
import org.raltalor.collect.android.application.Collect;

/**
 * Collects the mean of each incoming stats batch into its own RunningStatistics and writes the
 * chosen stat as the field value. The series is kept as JSON in an attribute so it resumes after
 * the form is reloaded.
 */
public class BasicSensorStatisticAuditField extends AuditFieldBase implements SensorStatisticListener {
    private static final String RUNNING_STATISTICS_ATTR_NAME = "runningStatistics";

    private final RunningStatistics runningStatistics;

    private final SensorType sensorType;
    private final StatType statType;

    public BasicSensorStatisticAuditField(TreeElement auditElement, FormController formController, SensorType sensorType, StatType statType) {
        super(auditElement, formController);

        this.sensorType = sensorType;
        this.statType = statType;

        this.runningStatistics = new RunningStatistics();
        // Restores the earlier series. Malformed JSON is logged and reported, and the field
        // continues with whatever the deserializer left.
        String runningStatisticsStr = auditElement.getAttributeValue(null, RUNNING_STATISTICS_ATTR_NAME);
        if(runningStatisticsStr != null){
            try {
                this.runningStatistics.deserialize(runningStatisticsStr);
            } catch (JSONException e) {
                Log.e("Auditor", e.getMessage(), e);
                SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
            }
        }
    }

    @Override
    public void onStatsChanged(RunningStatistics someRunningStatistics) {
        // An empty batch has no mean, so it is skipped entirely.
        if(someRunningStatistics.getN() == 0){
            return;
        }

        double newValue = 0;
        double meanForRunningStats = someRunningStatistics.getMean();
        // Only the batch mean is added, so min, max and SD are over batch means. For example,
        // batches with means 2 and 4 give MEAN 3 and MAX 4.
        runningStatistics.addValue(meanForRunningStats);

        switch(statType){
            case MIN:
                newValue = runningStatistics.getMin();
                break;
            case MAX:
                newValue = runningStatistics.getMax();
                break;
            case MEAN:
                newValue = runningStatistics.getMean();
                break;
            case SD:
                newValue = runningStatistics.getSD();
                break;
            // An unhandled stat type changes neither the value nor the attribute, although the
            // mean has already been added in memory.
            default:
                return;
        }

        FormDef formDef = getFormController().getFormDef();
        formDef.setValue(new DecimalData(newValue), getAuditElement().getRef(), getAuditElement(), true);
        try {
            // Rewritten after every update so a reload resumes from the latest series.
            getAuditElement().setAttribute(null, RUNNING_STATISTICS_ATTR_NAME, runningStatistics.serializeAsJson());
        } catch (JSONException e) {
            Log.e("Auditor", e.getMessage(), e);
        }
    }

    @Override
    public void surveyStarted() {
        // An inactive field logs and registers nothing.
        if(!isActive()) {
            getFormController().getMessageLogger().error("Not an active audit field: " + toString());
            return;
        }

        // register the field and let the stream know a stat field was added
        Collect.getInstance().getStatisticFieldsManager().registerStatisticField(this);
        // Each case here must match finalizeAuditingProcess, so the per-stream stat consumer
        // counts stay balanced.
        switch (getSensorType()) {
            case LIGHT_LEVEL:
                Collect.getInstance().getLightLevelStreamHolder().addOneStatConsumer();
                break;
            case SOUND_LEVEL:
                Collect.getInstance().getSoundLevelStreamHolder().addOneStatConsumer();
                break;
            case SOUND_PITCH:
                Collect.getInstance().getSoundPitchStreamHolder().addOneStatConsumer();
                break;
            case MOVEMENT:
                Collect.getInstance().getLinearAccelerationStreamHolder().addOneStatConsumer();
                break;
            case CONVERSATION:
                Collect.getInstance().getConversationStreamHolder().addOneStatConsumer();
                break;
        }
    }

    @Override
    public void finalizeAuditingProcess(FormController formControllerWrapper, boolean updateValue, boolean isFinal) throws IOException {
        // remove listener
        StatisticFieldsManager statisticFieldsManager = Collect.getInstance().getStatisticFieldsManager();
        if(statisticFieldsManager != null){
            statisticFieldsManager.unregisterMicStreamListener(this);
        }

        // let stream know a stat field was discarded
        switch (getSensorType()) {
            case LIGHT_LEVEL:
                Collect.getInstance().getLightLevelStreamHolder().removeOneStatConsumer();
                break;
            case SOUND_LEVEL:
                Collect.getInstance().getSoundLevelStreamHolder().removeOneStatConsumer();
                break;
            case SOUND_PITCH:
                Collect.getInstance().getSoundPitchStreamHolder().removeOneStatConsumer();
                break;
            case MOVEMENT:
                Collect.getInstance().getLinearAccelerationStreamHolder().removeOneStatConsumer();
                break;
            case CONVERSATION:
                Collect.getInstance().getConversationStreamHolder().removeOneStatConsumer();
                break;
        }
    }

    @Override
    public SensorType getSensorType() {
        return sensorType;
    }

    @Override
    public void onFormIndexActivated(FormIndex index) throws IOException {

    }

    @Override
    public void onFormIndexDeactivated(FormIndex index) {

    }
}
