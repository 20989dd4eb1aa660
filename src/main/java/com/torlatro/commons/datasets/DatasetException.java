package com.torlatro.commons.datasets;

/**
 * A dataset could not be read, published or defined. Without a message of its own, the error
 * code's message is used.
 */
public class DatasetException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatasetException(ErrorCodes errorCode) {
		this(errorCode, null, null);
	}

	public DatasetException(ErrorCodes errorCode, String message) {
		this(errorCode, message, null);
	}

	public DatasetException(ErrorCodes errorCode, String message, Throwable cause) {
		super(message == null && errorCode != null ? errorCode.getMessage() : message, cause);
	}

}
