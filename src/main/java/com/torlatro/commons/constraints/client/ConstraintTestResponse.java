package com.torlatro.commons.constraints.client;

import java.io.Serializable;

/**
 * Bean to represent server data as response to the constraint test request from the client. 
 */
public class ConstraintTestResponse implements Serializable {
	
	// Internal constants used to define the special "answer" codes we use.
	public static final int INVALID_FIELD_TYPE_ANSWER = -100;
	/**
	 * The answer field holds either one of these codes or the status returned by validateAnswers.
	 */
	public static final int INVALID_CONSTRAINT_SYNTAX_ANSWER = -200;
	
	private static final long serialVersionUID = -5682576274215019295L;
	
	private int answer;
	/**
	 * This is set only for constraint syntax errors and stays null otherwise.
	 */
	private String message;
	
	public int getAnswer() {
		return answer;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setAnswer(int answer) {
		this.answer = answer;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
}
