package com.torlatro.commons.mail;

/**
 * A general {@link Exception} class that wraps any exceptions 
 * that occur during email sending.
 *
 */
public class GeneralMailException extends Exception {
	/**
	 * Ctor
	 * @param message the error message
	 */
	public GeneralMailException(String message) {
		super(message);
	}

	/**
	 * Ctor
	 * @param message the error message
	 * @param cause the exception that caused this exception (if any). Can be <code>null</code>
	 */
	public GeneralMailException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Ctor
	 * @param cause the exception that caused this exception
	 */
	public GeneralMailException(Throwable cause) {
		// Throwable(Throwable) sets the detail message to cause.toString() when cause is not null.
		super(cause);
	}
}
