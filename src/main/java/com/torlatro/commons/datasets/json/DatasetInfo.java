package com.torlatro.commons.datasets.json;

import com.torlatro.commons.datasets.DatasetDiscriminator;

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
	private DatasetDiscriminator discriminator;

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

	public long getHighestDuo() {
		return highestDuo;
	}

	public String getUniqueRecordField() {
		return uniqueRecordField;
	}

	/**
	 * Null for datasets listed without one (legacy datasets).
	 */
	public DatasetDiscriminator getDiscriminator() {
		return discriminator;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

}
