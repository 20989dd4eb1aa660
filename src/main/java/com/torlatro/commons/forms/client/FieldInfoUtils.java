/*
 * Converts field names and FormField objects into FieldInfo entries, using a trailing "*" to mark
 * a name as repeated. Name-based creation takes the repeated flag from that suffix and leaves the
 * type at -1. FormField-based creation copies the short name, type and flags from the field.
 */
package com.torlatro.commons.forms.client;

import java.util.ArrayList;
import java.util.List;

public class FieldInfoUtils {

	public static final String REPEAT_BASE_SUFFIX = "*";

	public static String asBase(String fieldName) {
		// Cuts the name at the last "*", so "age*" gives "age". Because isRepeated only checks the
		// end of the name, "a*b*" becomes "a*b".
		return isRepeated(fieldName) ? fieldName.substring(0, fieldName.lastIndexOf(REPEAT_BASE_SUFFIX)) : fieldName;
	}

	public static String asRepeated(String fieldName) {
		return fieldName + REPEAT_BASE_SUFFIX;
	}

	public static FieldInfo create(FormField field){
		return new FieldInfo(field.shortName(), field.getType(), field.isMetadataField(), field.isRepeatedField());
	}
	
	public static FieldInfo create(String fieldName){
		return new FieldInfo(fieldName, isRepeated(fieldName));
	}
	
	public static List<FieldInfo> createFromFieldNames(List<String> fieldNames){
		List<FieldInfo> fieldInfo = new ArrayList<FieldInfo>();
		for(String fieldName: fieldNames){
			fieldInfo.add(new FieldInfo(fieldName, isRepeated(fieldName)));
		}
		return fieldInfo;
	}
	
	public static List<FieldInfo> createFromFormFields(List<com.torlatro.commons.forms.client.FormField> fields){
		List<FieldInfo> result = new ArrayList<FieldInfo>();
		for(com.torlatro.commons.forms.client.FormField field: fields){
			result.add(create(field));
		}
		return result;
	}
	
	public static boolean isRepeated(String fieldName) {
		return fieldName.endsWith(REPEAT_BASE_SUFFIX);
	}

}
