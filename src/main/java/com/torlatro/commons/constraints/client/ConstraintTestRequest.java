package com.torlatro.commons.constraints.client;

import com.torlatro.commons.forms.client.FormField;

import java.io.Serializable;
import java.util.Map;

/**
 * Bean to represent client data for constraint test requests.
 */
public class ConstraintTestRequest implements Serializable {
	
	private static final long serialVersionUID = 2710181741321574480L;
	
	// Expression we want to evaluate
	private String constraint;
	
	// Which field we're currently testing
	private FormField currentField;
	
	// If the expression requires more data, this provides the names and values for other fields.
	private Map<String, String> priorEntries;
	
	// If the result should reflect whether the field is required or not.
	private boolean required = false;
	
	// The actual answer to test with the given constraint.
	private String answer = "";

	/**
	 * Defaults to "", which the tester treats as no answer. A null value makes testConstraint
	 * throw NullPointerException.
	 */
	public String getAnswer() {
		return answer;
	}

	/**
	 * Field references are written as ${name}. A null constraint makes form building fail.
	 */
	public String getConstraint() {
		return constraint;
	}

	public FormField getCurrentField() {
		return currentField;
	}

	/**
	 * May be null. The form builder then adds no prior fields.
	 */
	public Map<String, String> getPriorEntries() {
		return priorEntries;
	}

	/**
	 * Defaults to false.
	 */
	public boolean isRequired() {
		return required;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public void setConstraint(String constraint) {
		this.constraint = constraint;
	}

	public void setCurrentField(FormField field) {
		this.currentField = field;
	}

	public void setPriorEntries(Map<String, String> priorEntries) {
		this.priorEntries = priorEntries;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

}
