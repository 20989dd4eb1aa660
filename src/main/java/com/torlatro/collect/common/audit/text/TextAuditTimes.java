/*
 * Mutable holder for one field's two old-format counters in milliseconds: when it first appeared
 * and its accumulated response time.
 */
package com.torlatro.collect.common.audit.text;

class TextAuditTimes {

    /**
     * Zero means not yet recorded; TextAuditField sets it only while it is still zero.
     */
    private long appearedAfterMillis = 0;
    private long responseTimeMillis = 0;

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
