package com.torlatro.commons.script;

/**
 * A command could not be run, or it ended with a non-zero exit code.
 */
public class ScriptExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ScriptExecutionException(String message, Throwable cause) {
		super(message, cause);
	}

}
