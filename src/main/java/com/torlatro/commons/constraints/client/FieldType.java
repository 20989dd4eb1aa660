/*
 * Maps FormField type codes to the two constraint families, each with its display label: NUMERIC
 * covers codes 2 and 3, and TEXT covers 1, 7 and 8. getByLabel and getByTypeFilter scan values()
 * in declaration order and return the first match, or null when nothing matches. For example,
 * getByTypeFilter(3) gives NUMERIC and getByTypeFilter(5) gives null.
 */
package com.torlatro.commons.constraints.client;

public enum FieldType {
	
	// Type filters are FormField type codes
	NUMERIC(ConstraintMessages.CONSTRAINT_LABEL_NUMERIC, 2, 3),
	TEXT(ConstraintMessages.CONSTRAINT_LABEL_TEXT, 1, 7, 8);
	
	final String label;
	final int[] typeFilters;
	
	private FieldType(String label, int ... typeFilters) {
		this.label = label;
		this.typeFilters = typeFilters;
	}
	
	public static FieldType getByLabel(String label) {
		for (FieldType fieldType: FieldType.values()) {
			if (fieldType.getLabel().equals(label)) {
				return fieldType;
			}
		}
		return null;
	}
	
	public static FieldType getByTypeFilter(int typeFilter) {
		for (FieldType fieldType: FieldType.values()) {
			int[] currentTypeFilters = fieldType.getTypeFilters();
			if (currentTypeFilters != null) {
				for (int currentTypeFilter: currentTypeFilters) {
					if (currentTypeFilter == typeFilter) {
						return fieldType;
					}
				}
			}
		}
		return null;
	}
	
	public String getLabel() {
		return label;
	}
	
	public int[] getTypeFilters() {
		return typeFilters;
	}
	
}
