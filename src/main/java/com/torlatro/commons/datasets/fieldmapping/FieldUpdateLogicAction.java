package com.torlatro.commons.datasets.fieldmapping;

/**
 * How a mapped value updates a dataset field: replace it, add to its number, or concatenate to
 * its text.
 */
public enum FieldUpdateLogicAction {
	REPLACE, ADD_TO_NUMERIC_VALUE, CONCATENATE_TO_TEXT
}
