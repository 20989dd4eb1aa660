package com.torlatro.commons.datasets.fieldmapping;

/**
 * Where CONCATENATE_TO_TEXT puts the new text.
 */
public enum Position {
	BEGINNING, END
}
