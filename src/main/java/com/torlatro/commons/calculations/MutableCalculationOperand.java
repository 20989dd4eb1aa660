/*
 * Stores a label and a form-field flag, all final, and derives its value from the flag: true gives
 * "FORM_FIELD" and false gives "PLAIN_VALUE". Calculations.getSelectedOperand matches on that
 * value, and toString shows the label.
 */
package com.torlatro.commons.calculations;

public class MutableCalculationOperand implements CalculationOperand {

	final private String label;
	final private String value;
	final private boolean complexValue;

	public MutableCalculationOperand(String label, boolean complexValue) {

		this.label = label;
		this.value = complexValue ? "FORM_FIELD" : "PLAIN_VALUE";
		this.complexValue = complexValue;

	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public boolean isComplexValue() {
		return complexValue;
	}

	@Override
	public String toString() {
		return getLabel();
	}

}
