package com.torlatro.commons.calculations;

/**
 * An operand type offered by the calculation builder: a form field (complex value) or a plain
 * value.
 */
public interface CalculationOperand {

	String getLabel();

	String getValue();

	boolean isComplexValue();

}
