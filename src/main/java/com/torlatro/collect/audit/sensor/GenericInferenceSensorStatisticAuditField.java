package com.torlatro.collect.audit.sensor;

import com.torlatro.collect.common.audit.RunningStatistics;
import com.torlatro.collect.common.audit.sensor.SensorType;
import com.torlatro.collect.common.audit.sensor.StatType;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.commons.utils.AppearanceUtils;

import org.elrovex.core.model.data.DecimalData;
import org.elrovex.core.model.instance.TreeElement;

/**
 * This statistic field is very specific. It checks whether the running average reading from a
 * sensor (set up as a statistic type) is within certain limits. The statistic is updated and a
 * ratio is calculated, from zero to one, where one means that all readings were within limits and
 * zero means that all the readings were off limits.
 * <p>
 * Even if it is very unlikely exactly the same reading will be obtained, the limit checks are done
 * inclusive of the limits.
 */
public class GenericInferenceSensorStatisticAuditField extends BasicSensorStatisticAuditField {
    /**
     * Sentinel bounds used when the appearance omits min or max. The constructor rejects the case
     * where both stay at these values, so at least one bound must be configured.
     */
    public static final float DEFAULT_MIN_VALUE = -999999.0f;
    public static final float DEFAULT_MAX_VALUE = 999999.0f;

    private static final String MIN_ATTRIBUTE = "min";
    private static final String MAX_ATTRIBUTE = "max";
    private static final String VALUES_IN_LIMITS_COUNT_ATTR_NAME = "valuesInLimitsCount";
    private static final String VALUES_OFF_LIMITS_COUNT_ATTR_NAME = "valuesOffLimitsCount";

    private final float min;
    private final float max;
    // small correction to compensate for small rounding errors
    private final float verySmallError;
    private int valuesInLimitsCount;
    private int valuesOffLimitsCount;

    public GenericInferenceSensorStatisticAuditField(
        TreeElement element, FormController formController, SensorType sensorType) {
        this(element, formController, sensorType,
            AppearanceUtils.getAppearanceAttributeValueAsFloat(
                element, MIN_ATTRIBUTE, DEFAULT_MIN_VALUE, null),
            AppearanceUtils.getAppearanceAttributeValueAsFloat(
                element, MAX_ATTRIBUTE, DEFAULT_MAX_VALUE, null), 0.0f);
    }

    public GenericInferenceSensorStatisticAuditField(
        TreeElement element, FormController formController, SensorType sensorType, float min,
        float max, float verySmallError) {
        super(element, formController, sensorType, StatType.MEAN);
        this.min = min;
        this.max = max;
        this.verySmallError = verySmallError;
        // Only the both-unset case is rejected. With a single bound set, the other stays at
        // ±999999 and is effectively open. The comparison is exact, so an explicit -999999 reads
        // as unset.
        if (this.min == DEFAULT_MIN_VALUE && this.max == DEFAULT_MAX_VALUE) {
            throw new RuntimeException(
                "The min/max options for " + element.getName()
                + " have not been configured properly. The 'appearance' column is: "
                + AppearanceUtils.getAppearance(element));
        }

        // Counts are read back from element attributes so the ratio carries on from earlier
        // values. A missing attribute starts at zero, and a non-numeric one makes parseInt throw.
        String valuesInLimitsCountStr =
            element.getAttributeValue(null, VALUES_IN_LIMITS_COUNT_ATTR_NAME);
        if (valuesInLimitsCountStr != null) {
            valuesInLimitsCount = Integer.parseInt(valuesInLimitsCountStr);
        } else {
            valuesInLimitsCount = 0;
        }

        String valuesOffLimitsCountStr =
            element.getAttributeValue(null, VALUES_OFF_LIMITS_COUNT_ATTR_NAME);
        if (valuesOffLimitsCountStr != null) {
            valuesOffLimitsCount = Integer.parseInt(valuesOffLimitsCountStr);
        } else {
            valuesOffLimitsCount = 0;
        }
    }

    @Override
    public void onStatsChanged(RunningStatistics statistics) {
        // A period without readings has no mean and counts neither way.
        if (statistics.getN() == 0) {
            return;
        }
        double mean = statistics.getMean();
        // One call counts one mean, not one raw reading. verySmallError widens both bounds and is
        // 0 from the short constructor, so the limits themselves count as inside.
        if (mean >= (min - verySmallError) && mean <= (max + verySmallError)) {
            valuesInLimitsCount++;
        } else {
            valuesOffLimitsCount++;
        }
        // The denominator is at least 1 because a counter was just incremented. The cast avoids
        // integer division: 3 in and 1 off gives 0.75.
        double valuesInLimitsRatio =
            this.valuesInLimitsCount / ((double) this.valuesInLimitsCount + this.valuesOffLimitsCount);
        getFormController().getFormDef()
            .setValue(new DecimalData(valuesInLimitsRatio), getAuditElement().getRef(),
                getAuditElement(), true);
        // The counts are stored as attributes after the ratio is written.
        getAuditElement().setAttribute(null, VALUES_IN_LIMITS_COUNT_ATTR_NAME,
            String.valueOf(valuesInLimitsCount));
        getAuditElement().setAttribute(null, VALUES_OFF_LIMITS_COUNT_ATTR_NAME,
            String.valueOf(valuesOffLimitsCount));
    }

}
