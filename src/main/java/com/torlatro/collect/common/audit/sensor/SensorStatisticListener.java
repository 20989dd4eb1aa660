package com.torlatro.collect.common.audit.sensor;

import com.torlatro.collect.common.audit.RunningStatistics;

/**
 * Receives aggregated statistics for one sensor type, not raw samples like StreamHolderConsumer.
 */
public interface SensorStatisticListener {

	/**
	 * This method is called with the sensor type of this stat listener.
	 * 
	 * @return The sensor type this listener has been registered for.
	 */
	SensorType getSensorType();

	/**
	 * Called when new sensor statistics are available. The classes
	 * implementing this should use the received running stats in their
	 * field's logic whenever they need it.
	 */
	void onStatsChanged(RunningStatistics runningStats);
}
