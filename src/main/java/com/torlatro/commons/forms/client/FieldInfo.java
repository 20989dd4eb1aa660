/*
 * Serializable value object that describes one form field by its name, numeric type, metadata flag
 * and repeated flag. It is filled either through the full constructor or through its setters.
 */
package com.torlatro.commons.forms.client;

import java.io.Serializable;

public class FieldInfo implements Serializable{
	private static final long serialVersionUID = -6411020647432430926L;
	
	private String name;
	private int type;
	private boolean metadata;
	private boolean repeated;
	
	public FieldInfo()
	{
	}
	
	public FieldInfo(String name, int type, boolean metadata, boolean repeated)
	{
		this();
		this.name = name;
		this.type = type;
		this.metadata = metadata;
		this.repeated = repeated;
	}
	
	public FieldInfo(String name, boolean repeated) {
		// Built from a name alone, the type is set to -1 and metadata to false, so entries made
		// from a bare name never count as metadata.
		this(name,-1, false, repeated);
	}

	public String getName() {
		return name;
	}
	public int getType() {
		return type;
	}
	
	public boolean isMetadata() {
		return metadata;
	}

	public boolean isRepeated() {
		return repeated;
	}
	
	public void setMetadata(boolean metadata) {
		this.metadata = metadata;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRepeated(boolean repeated) {
		this.repeated = repeated;
	}

	public void setType(int type) {
		this.type = type;
	}

}
