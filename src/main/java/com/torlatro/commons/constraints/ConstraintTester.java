package com.torlatro.commons.constraints;

import com.torlatro.commons.constraints.client.ConstraintTestRequest;
import com.torlatro.commons.constraints.client.ConstraintTestResponse;

/**
 * Checks a constraint against a sample answer (and answers to earlier fields).
 */
public interface ConstraintTester {
	
	public ConstraintTestResponse testConstraint(ConstraintTestRequest request);
	
}
