package com.torlatro.commons.datasets;

/**
 * A dataset file that can't be used as it is (empty, or with clashing columns): shown to the user
 * as a warning rather than logged as an error.
 */
public class DatasetWarning extends Exception {

	private static final long serialVersionUID = 1L;

	public DatasetWarning(String message) {
		super(message);
	}

}
