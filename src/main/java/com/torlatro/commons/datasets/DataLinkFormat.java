package com.torlatro.commons.datasets;

/**
 * How a form's submission is published into a dataset, by the number a publishing link gives:
 * LONG makes one record per repeat instance that holds the joining field, WIDE one record per
 * submission, with a column per repeat instance.
 */
public enum DataLinkFormat {

	LONG(0), WIDE(1);

	private final int value;

	DataLinkFormat(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
