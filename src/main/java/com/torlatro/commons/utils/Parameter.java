package com.torlatro.commons.utils;

import java.io.Serializable;

/**
 * An evaluated field-plug-in or intent parameter. The fields are named key and value because the
 * list is handed to the plug-in page as JSON, whose script reads param.key and param.value.
 */
public class Parameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final Serializable value;

	public Parameter(String key, Serializable value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Serializable getValue() {
		return value;
	}

}
