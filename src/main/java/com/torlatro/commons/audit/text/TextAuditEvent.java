/*
 * Holds one field's audit record as plain bean state: an event string, a field name, a boxed
 * duration that may be null, a device time kept as text, and a primitive form time that starts at
 * 0. Each property has an unchecked getter and setter.
 */
package com.torlatro.commons.audit.text;

import java.io.Serializable;

/**
 * A single text-audit event that occurred during the use of a field.
 */
public class TextAuditEvent implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable as long as the field layout is unchanged.
	 */
	private static final long serialVersionUID = 228728499546069924L;

	private String event;
	private String fieldName;
	private Long duration;
	private String deviceTime;
	private long formTime;

	public String getDeviceTime() {
		return deviceTime;
	}

	public Long getDuration() {
		return duration;
	}

	public String getEvent() {
		return event;
	}

	public String getFieldName() {
		return fieldName;
	}

	public long getFormTime() {
		return formTime;
	}

	public void setDeviceTime(String deviceTime) {
		this.deviceTime = deviceTime;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setFormTime(long formTime) {
		this.formTime = formTime;
	}

}
