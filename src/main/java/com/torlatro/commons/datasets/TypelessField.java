/*
 * Tree node with a name, a string value, a parent link and a lazily created, live child list that
 * is never null. The two links are set separately: setParentField does not add the node to the
 * parent's children, and adding to getChildren() does not set the child's parent, so callers must
 * keep both in step.
 */
package com.torlatro.commons.datasets;

import java.util.ArrayList;
import java.util.List;

public class TypelessField {

	private List<TypelessField> children;

	private String name;

	private TypelessField parentField;

	private String value;

	public List<TypelessField> getChildren() {
		if (children == null) {
			children = new ArrayList<TypelessField>();
		}
		return children;
	}

	public String getName() {
		return name;
	}

	public TypelessField getParentField() {
		return parentField;
	}

	public String getValue() {
		return value;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParentField(TypelessField parentField) {
		this.parentField = parentField;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {

		final StringBuilder builder = new StringBuilder();

		builder.append(getName());
		builder.append(" (children: ");
		builder.append(getChildren().size());
		builder.append(")");

		TypelessField field = getParentField();
		// Walks up to the root, e.g. "c (children: 0) (in b) (in a)"; a parent chain that loops
		// back on itself would never end.
		while (field != null) {

			builder.append(" (in ");
			builder.append(field.getName());
			builder.append(")");

			field = field.getParentField();
		}

		return builder.toString();
	}

}
