/*
 * Holds a separator and a Position as a serializable value, with equals and hashCode over both
 * fields, which FieldMapping's own equality relies on.
 */
package com.torlatro.commons.datasets.fieldmapping;

import j$.util.Objects;

import java.io.Serializable;

/**
 * Field update logic options.
 */
public class FieldUpdateLogicOptions implements Serializable {
	
	private String separator;
	
	private Position position;
	
	public FieldUpdateLogicOptions() {
	}
	
	public FieldUpdateLogicOptions(String separator, Position position) {
		super();
		this.separator = separator;
		this.position = position;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		FieldUpdateLogicOptions that = (FieldUpdateLogicOptions) o;
		// Objects.equals counts two nulls as equal, so two instances built with no arguments are
		// equal.
		return Objects.equals(separator, that.separator) && Objects.equals(position, that.position);
	}
	
	public Position getPosition() {
		return position;
	}
	
	public String getSeparator() {
		return separator;
	}
	
	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal options give equal hashes.
		return Objects.hash(separator, position);
	}
	
	public void setPosition(Position position) {
		this.position = position;
	}
	
	public void setSeparator(String separator) {
		this.separator = separator;
	}
	
}
