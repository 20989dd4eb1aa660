package com.torlatro.collect.common.audit.sensor;

/**
 * This interface allows any class to consume the sensor streams once they've
 * been registered for a specified sensor type.
 *
 */
public interface StreamHolderConsumer {
	/**
	 * durationMillis is the timestamp BaseSensorStreamFieldBase uses to assign a sample to a
	 * period.
	 */
	void onNewStreamData(SensorType sensorType, long durationMillis, String fieldname, double data);
}
