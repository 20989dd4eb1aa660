package com.torlatro.commons.exceptions;

import javax.servlet.http.HttpServletResponse;

/**
 * Exception that can be thrown when invalid data is sent to the server 
 */
public class InvalidDataException extends ApplicationException {

	private static final long serialVersionUID = -1990174639699647398L;

	/**
	 * Ctor
	 */
	public InvalidDataException(String message) {
		// Passes HTTP status 400 (Bad Request) to ApplicationException.
		super(message, HttpServletResponse.SC_BAD_REQUEST);
	}
}
