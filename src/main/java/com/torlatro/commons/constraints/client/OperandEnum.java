/*
 * Turns a chosen comparison into expression text: each constant overrides operate to join two
 * operand strings around an operator, and its ConstraintMessages label doubles as toString so
 * lists show readable names. The first four compare the operands directly, e.g.
 * GREATER.operate("${age}", "18") gives "${age} > 18". The last three compare
 * DataBindingUtils.stringLength of each operand instead.
 */
package com.torlatro.commons.constraints.client;

import com.torlatro.commons.expressions.DataBindingUtils;

public enum OperandEnum {
	
	SAME(ConstraintMessages.COMPARISON_CONSTRAINT_OPERATOR_THE_SAME) {
		public String operate(String operand1, String operand2) {
			return operand1 + " = " + operand2;
		}
	},
	DIFFERENT(ConstraintMessages.COMPARISON_CONSTRAINT_OPERATOR_DIFFERENT) {
		public String operate(String operand1, String operand2) {
			return operand1 + " != " + operand2;
		}
	},
	GREATER(ConstraintMessages.COMPARISON_CONSTRAINT_OPERATOR_GREATER) {
		public String operate(String operand1, String operand2) {
			return operand1 + " > " + operand2;
		}
	},
	LESS(ConstraintMessages.COMPARISON_CONSTRAINT_OPERATOR_LESS) {
		public String operate(String operand1, String operand2) {
			return operand1 + " < " + operand2;
		}
	},
	
	SAME_LENGTH(ConstraintMessages.COMPARISON_CONSTRAINT_OPERATOR_THE_SAME_LENGTH) {
		public String operate(String operand1, String operand2) {
			return DataBindingUtils.stringLength(operand1) + " = " + DataBindingUtils.stringLength(operand2);
		}
	},
	SHORTER(ConstraintMessages.COMPARISON_CONSTRAINT_OPERATOR_SHORTER) {
		public String operate(String operand1, String operand2) {
			return DataBindingUtils.stringLength(operand1) + " < " + DataBindingUtils.stringLength(operand2);
		}
	},
	LONGER(ConstraintMessages.COMPARISON_CONSTRAINT_OPERATOR_LONGER) {
		public String operate(String operand1, String operand2) {
			return DataBindingUtils.stringLength(operand1) +" > " + DataBindingUtils.stringLength(operand2);
		}
	}
	
	;
	
	final String label;
	
	private OperandEnum(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return label;
	}
	
	public abstract String operate(String operand1, String operand2);
	
	/**
	 * Because toString returns the label, String.valueOf shows "Greater than".
	 * OperandEnum.valueOf("Greater than") would throw IllegalArgumentException, so only name(),
	 * here "GREATER", round-trips through valueOf.
	 */
	@Override
	public String toString() {
		return getLabel();
	}
	
}
