/*
 * Immutable pair of an instance name and a dimension; toString renders "name (dimension)" and
 * prints "null" for a missing part.
 */
package com.torlatro.commons.datasets;

public class FieldMatch {
	
	private final String instanceName;
	
	private final String dimension;
	
	public FieldMatch(String instanceName, String dimension) {
		this.instanceName = instanceName;
		this.dimension = dimension;
	}

	public String getDimension() {
		return dimension;
	}

	public String getInstanceName() {
		return instanceName;
	}
	
	@Override
	public String toString() {
		return getInstanceName() + " (" + getDimension() + ")";
	}

}
