/*
 * Carries two millisecond counts, a response time and an appeared-after time, as mutable primitive
 * fields that start at 0 and are read and written through plain getters and setters.
 */
package com.torlatro.commons.audit.text;

/**
 * Times from the text audit trail.
 */
public class TextAuditTimes {

	private long responseTimeMillis = 0l;
	private long appearedAfterMillis = 0l;

	public long getAppearedAfterMillis() {
		return appearedAfterMillis;
	}

	public long getResponseTimeMillis() {
		return responseTimeMillis;
	}

	public void setAppearedAfterMillis(long appearedAfterMillis) {
		this.appearedAfterMillis = appearedAfterMillis;
	}

	public void setResponseTimeMillis(long responseTimeMillis) {
		this.responseTimeMillis = responseTimeMillis;
	}

}
