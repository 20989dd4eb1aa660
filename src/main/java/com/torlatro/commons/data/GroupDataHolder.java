/*
 * Stores form submission data as an ordered tree in which each name maps to a field value, a
 * nested group or a repeated group of instance groups, and iteration follows insertion order. The
 * add methods build the tree top-down and return new child groups for further filling, while the
 * find methods search it depth-first.
 */
package com.torlatro.commons.data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GroupDataHolder extends LinkedHashMap<String, DataHolder> implements DataHolder {

	/**
	 * Null or empty input is ignored, and each entry replaces any existing entry of the same name.
	 */
	public void addMultipleFields(Map<String, String> fldValues) {
		if (fldValues != null && !fldValues.isEmpty()) {
			for (Map.Entry<String, String> entry : fldValues.entrySet()) {
				String name = entry.getKey();
				String value = entry.getValue();
				addSimpleFormField(name, value);
			}
		}
	}

	/**
	 * Reuses the repeat holder under this name or creates one on first use, then appends a fresh
	 * empty instance group. An existing entry of another type under that name fails the cast with
	 * a ClassCastException.
	 */
	public GroupDataHolder addRepeatInstance(String repeatName) {
		DataHolder existingRepeatHolder = get(repeatName);
		if (existingRepeatHolder == null) {
			existingRepeatHolder = new RepeatedGroupDataHolder();
			put(repeatName, existingRepeatHolder);
		}

		GroupDataHolder group = new GroupDataHolder();
		((RepeatedGroupDataHolder) existingRepeatHolder).addInstance(group);
		return group;
	}

	public void addSimpleFormField(String name, String value) {
		put(name, new FieldDataHolder(value));
	}

	public GroupDataHolder addSimpleGroup(String name) {
		GroupDataHolder nestedGroup = new GroupDataHolder();
		put(name, nestedGroup);
		return nestedGroup;
	}

	/**
	 * Finds the first field in the group. The search is done recursively, through
	 * the entire structure.
	 */
	protected FieldDataHolder findFieldByName(String name) {
		if (StringUtils.isBlank(name)) {
			return null;
		}

		FieldDataHolder ret = null;
		for (Map.Entry<String, DataHolder> entry : entrySet()) {
			String fieldName = entry.getKey();
			DataHolder data = entry.getValue();
			// A name match ends the search at this level even when the entry is not a field, so a
			// group of that name yields null here and the caller keeps looking in later siblings.
			if (name.equals(fieldName)) {
				if (data instanceof FieldDataHolder) {
					ret = (FieldDataHolder) data;
				}
				break;
			}

			if (data instanceof GroupDataHolder) {
				// Look inside the group.
				ret = ((GroupDataHolder) data).findFieldByName(name);
				if (ret != null) {
					break;
				}
			}

		}

		return ret;
	}

	public String findSingleFieldValue(String fieldName) {
		String ret = null;
		FieldDataHolder field = findFieldByName(fieldName);
		if (field != null) {
			ret = field.getValue();
		}
		return ret;
	}

}
