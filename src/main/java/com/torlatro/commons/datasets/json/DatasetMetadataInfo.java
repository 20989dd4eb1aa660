/*
 * Carries a dataset's id, its latest server version number and a nullable sync value as a mutable
 * bean with getters and setters.
 */
package com.torlatro.commons.datasets.json;

public class DatasetMetadataInfo {

	private String id;
	private int latestDatasetServerVersion;
	/**
	 * A boxed Long so that an absent value can be null, unlike the primitive version number.
	 */
	private Long lastServerDuoSyncd;
	
	/**
	 * The no-argument constructor leaves id and the sync value null and the version at 0, so the
	 * object can be created empty and then filled through setters.
	 */
	public DatasetMetadataInfo() {
	}
	
	public DatasetMetadataInfo(String id, int latestDatasetServerVersion, Long lastServerDuoSyncd) {
		this.id = id;
		this.latestDatasetServerVersion = latestDatasetServerVersion;
		this.lastServerDuoSyncd = lastServerDuoSyncd;
	}
	
	public String getId() {
		return id;
	}
	
	public Long getLastServerDuoSyncd() {
		return lastServerDuoSyncd;
	}
	
	public int getLatestDatasetServerVersion() {
		return latestDatasetServerVersion;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLastServerDuoSyncd(Long lastServerDuoSyncd) {
		this.lastServerDuoSyncd = lastServerDuoSyncd;
	}

	public void setLatestDatasetServerVersion(int latestDatasetServerVersion) {
		this.latestDatasetServerVersion = latestDatasetServerVersion;
	}
}
