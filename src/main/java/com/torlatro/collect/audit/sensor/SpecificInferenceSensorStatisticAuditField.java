/*
 * Passes its arguments unchanged to GenericInferenceSensorStatisticAuditField and adds a shorter
 * constructor in which delta is 0.
 */
package com.torlatro.collect.audit.sensor;

import com.torlatro.collect.common.audit.sensor.SensorType;
import com.torlatro.collect.common.logic.FormController;

import org.elrovex.core.model.instance.TreeElement;

public class SpecificInferenceSensorStatisticAuditField extends GenericInferenceSensorStatisticAuditField {
    public SpecificInferenceSensorStatisticAuditField(TreeElement questionElement, FormController formController, SensorType sensorType, float scale, float offset) {
      // Chains to the six-argument constructor, so both forms reach the superclass through the
      // same call.
      this(
        questionElement, 
        formController, 
        sensorType, 
        scale, 
        offset, 
        0
      );
    }

    public SpecificInferenceSensorStatisticAuditField(TreeElement questionElement, FormController formController, SensorType sensorType, float scale, float offset, float delta) {
      super(questionElement, formController, sensorType, scale, offset, delta);
    }
}
