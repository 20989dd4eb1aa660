package com.torlatro.commons.constraints.client.type;

import com.torlatro.commons.expressions.ValidationException;

/**
 * Supplies a constraint's expression, its violation message and an extra note for generated field
 * descriptions.
 */
public interface IConstraint {

	boolean buildsConstraint();

	/**
	 * This method is expected to return an "additional note" that should be added to field
	 * descriptions in generated documents (such as hints and notes). Typically, this should be a
	 * phrase like 'This value must be unique.', 'This value must equal ..' etc.
	 */
	String getAdditionalNotes();

	String getConstraintText() throws ValidationException;

	String getConstraintViolationText() throws ValidationException;

}
