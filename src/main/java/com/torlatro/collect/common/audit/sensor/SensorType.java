package com.torlatro.collect.common.audit.sensor;

/**
 * The types of sensors supported by the Auditor.
 *
 */
public enum SensorType {
	/**
	 * Reordering or renaming constants changes their ordinal and name values.
	 */
	LIGHT_LEVEL,
	SOUND_LEVEL,
	SOUND_PITCH,
	MOVEMENT,
	CONVERSATION
}
