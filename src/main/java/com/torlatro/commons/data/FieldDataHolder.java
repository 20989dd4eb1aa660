package com.torlatro.commons.data;

public class FieldDataHolder implements DataHolder {

	private final String value;

	public FieldDataHolder(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

}
