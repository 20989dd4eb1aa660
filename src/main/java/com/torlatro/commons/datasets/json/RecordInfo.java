/*
 * Pairs a map of string data with a nullable sync value, in a mutable holder.
 */
package com.torlatro.commons.datasets.json;

import java.util.Map;

public class RecordInfo {
    private Map<String,String> data;
    private Long lastServerDuoSyncd;

    /**
     * Stores the given map reference as-is, so later changes made to that map show through
     * getData.
     */
    public RecordInfo(Map<String,String> data, Long lastServerDuoSyncd){
        this.data = data;
        this.lastServerDuoSyncd = lastServerDuoSyncd;
    }

	public Map<String, String> getData() {
		return data;
	}

	public Long getLastServerDuoSyncd() {
		return lastServerDuoSyncd;
	}

	public void setData(Map<String, String> data) {
		this.data = data;
	}

	public void setLastServerDuoSyncd(Long lastServerDuoSyncd) {
		this.lastServerDuoSyncd = lastServerDuoSyncd;
	}
    
    
}
