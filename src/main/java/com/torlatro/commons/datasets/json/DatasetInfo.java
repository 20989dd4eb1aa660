package com.torlatro.commons.datasets.json;

/**
 * A dataset attached to a form, as listed in the form's attachments JSON. Ordered by id.
 */
public class DatasetInfo implements Comparable<DatasetInfo> {

	private String id;
	private String title;
	private Integer version;
	private long timestamp;
	private long highestDuo;
	private String uniqueRecordField;

	public DatasetInfo() {
	}

	public DatasetInfo(String id, String title, int version, long timestamp, long highestDuo, String uniqueRecordField) {
		this.id = id;
		this.title = title;
		this.version = version;
		this.timestamp = timestamp;
		this.highestDuo = highestDuo;
		this.uniqueRecordField = uniqueRecordField;
	}

	@Override
	public int compareTo(DatasetInfo another) {
		return id.compareTo(another.id);
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public Integer getVersion() {
		return version;
	}

	public long getTimestamp() {
		return timestamp;
	}

}
