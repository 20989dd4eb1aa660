package com.torlatro.collect.common.audit.sensor;

/**
 * The types of statistics supported by the Auditor.
 *
 */
public enum StatType {
	/**
	 * Matches the min, max, mean and SD values that RunningStatistics exposes.
	 */
	MIN,
	MAX,
	MEAN,
	SD
}
