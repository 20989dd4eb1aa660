package com.torlatro.commons.audit;

/**
 * Auditing failed at the end of a survey (finished or discarded).
 */
public class AuditException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuditException(String message, Throwable cause) {
		super(message, cause);
	}

}
