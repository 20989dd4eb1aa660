package com.torlatro.commons.audit;

import com.torlatro.commons.utils.SharedUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.IFormElement;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryPrompt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps audit state as attributes: per-form values on the main instance root, and long values
 * split across numbered attributes of an audit element.
 */
public final class AuditUtils {

	// Attribute name under which the choices audit map is stored.
	static final String CHOICES_MAP_ATTRIBUTE_NAME = "choicesMap";

	/**
	 * Calculates a period in seconds based from milliseconds.
	 * Use this function (instead of inline code) to make sure the conversion will be done the same way everywhere.
	 */
	public static int calculatePeriod(long periodMillis) {
		// Integer division truncates toward zero: 1999 ms gives 1, 999 gives 0, -1500 gives -1.
		return (int)(periodMillis / 1000L);
	}
	
	public static void clearChoicesAuditMap(TreeElement auditElement) {
		clearLongAttribute(auditElement, CHOICES_MAP_ATTRIBUTE_NAME);
	}

	static int clearLongAttribute(TreeElement auditElement, String attributeName) {
		// The base part is always cleared. Numbered parts are cleared from _1 up to the first
		// missing index, so a gap leaves later parts in place.
		auditElement.setAttribute(null, attributeName, null);
		int ix = 1;
		while (true) {
			String suffixAttrName = attributeName + "_" + String.valueOf(ix);
			TreeElement suffixElement = auditElement.getAttribute(null, suffixAttrName);
			if (suffixElement == null) {
				break;
			}
			auditElement.setAttribute(null, suffixElement.getName(), null);
			ix += 1;
		}
		// Index of the last numbered part removed, 0 if there were none. Example: choicesMap, _1
		// and _2 present gives 2.
		int lastPartIx = ix - 1;
		return lastPartIx;
	}

	public static void clearPhoneCallLog(TreeElement auditElement) {
		clearLongAttribute(auditElement, AuditConstants.PHONE_CALL_LOG_ATTR_NAME);
	}

	/**
	 * De-serializes an array of strings from a string compatible with {@link #serializeChoices(JSONArray)}.
	 */
	public static JSONArray deserializeChoices(String choicesStr) {
		// Null and "" give an empty array, so serializing an empty array and reading it back
		// yields [].
		if (choicesStr == null || choicesStr.isEmpty()) {
			return new JSONArray();
		}
		// See comment in serializeChoices().
		JSONArray choicesArray;
		try {
			// A negative limit keeps trailing empty strings, so ["a", ""] is stored as "a]|[" and
			// read back as ["a", ""].
			choicesArray = new JSONArray(choicesStr.split("\\]\\|\\[", -1));
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
		return choicesArray;		
	}

	public static JSONObject getChoicesAuditMap(TreeElement auditElement) {
		String choicesMapStr = AuditUtils.getLongAttributeValue(auditElement, CHOICES_MAP_ATTRIBUTE_NAME);
		JSONObject choicesAuditMap;
		try {
			// Null, empty or whitespace-only gives an empty map. Malformed JSON fails with a
			// RuntimeException.
			choicesAuditMap = StringUtils.isBlank(choicesMapStr) ? new JSONObject() : new JSONObject(choicesMapStr);
		} catch (JSONException ex) {
			throw new RuntimeException("Could not retrieve choices map.", ex);
		}
		return choicesAuditMap;
	}

	public static String getLastViewedFieldForSpeed(FormDef formDef) {
		String lastViewedField = formDef.getMainInstance().getRoot().getAttributeValue(null, AuditConstants.SPEED_LAST_VIEWED_FIELD_ATTR_NAME);
		return lastViewedField;
	}

	/**
	 * Retrieve the field that was last viewed while text-auditing.
	 */
	public static String getLastViewedFieldForTextAudit(FormDef formDef) {
		String lastViewedField = formDef.getMainInstance().getRoot().getAttributeValue(null, AuditConstants.TA_LAST_VIEWED_FIELD_ATTR_NAME);
		return lastViewedField;
	}

	public static long getLastViewedFieldTimestampForSpeed(FormDef formDef) {
		String timestampString = formDef.getMainInstance().getRoot().getAttributeValue(null, AuditConstants.SPEED_LAST_VIEWED_FIELD_TIMESTAMP_ATTR_NAME);
		// A missing or blank value reads as 0. Non-numeric text throws NumberFormatException.
		long timestamp = StringUtils.isBlank(timestampString) ? 0 : Long.parseLong(timestampString);
		return timestamp;
	}

	/**
	 * Retrieve the timestamp for when
	 * the last field was viewed while text-auditing.
	 */
	public static long getLastViewedFieldTimestampForTextAudit(FormDef formDef) {
		String timestampString = formDef.getMainInstance().getRoot().getAttributeValue(null, AuditConstants.TA_LAST_VIEWED_FIELD_TIMESTAMP_ATTR_NAME);
		// A missing or blank value reads as 0. Non-numeric text throws NumberFormatException.
		long timestamp = StringUtils.isBlank(timestampString) ? 0 : Long.parseLong(timestampString);
		return timestamp;
	}

	/**
	 * Same functionality as {@link TreeElement#getAttributeValue(String, String)}, but supporting long values
	 * stored in several parts (attributeName, attributeName_1, attributeName_2, ...), see {@link #setLongAttributeValue(TreeElement, String, String)}.
	 */
	public static String getLongAttributeValue(TreeElement auditElement, String attributeName) {
		String firstPartStr = auditElement.getAttributeValue(null, attributeName);
		// A blank base part is returned as is, null or "", and numbered parts are then not read.
		if (StringUtils.isBlank(firstPartStr)) {
			return firstPartStr;
		}
		StringBuilder strBldr = new StringBuilder(firstPartStr);
		int ix = 1;
		while (true) {
			String suffixAttrName = attributeName + "_" + String.valueOf(ix);
			String suffixStr = auditElement.getAttributeValue(null, suffixAttrName);
			// Parts are joined up to the first missing index. Example: base "ab" and _1 "cd" give
			// "abcd".
			if (suffixStr == null) {
				break;
			}
			strBldr.append(suffixStr);
			ix += 1;
		}
		return strBldr.toString();
	}

	public static Double getMinimumSecondsLimit(FormIndex index, FormDef formDef) {
		// Indexes outside the form have no element to read.
		if (!index.isInForm()) {
			return null;
		}
		IFormElement formElement = formDef.getChild(index);
		Double minimumSeconds = null;
		String minimumSecondsStr = formElement.getAdditionalAttribute(null, "minimum_seconds");
		if (minimumSecondsStr != null) {
			try {
				// Missing or unparseable values give null. Negative numbers, "NaN" and "Infinity"
				// parse and are passed through.
				minimumSeconds = Double.parseDouble(minimumSecondsStr);
			} catch (NumberFormatException ignore) {
				// Minimum seconds of null assumed.
			}
		}
		return minimumSeconds;
	}

	public static String getPhoneCallLog(TreeElement auditElement) {
		// Never null: a missing log reads as "".
		return StringUtils.defaultString(getLongAttributeValue(auditElement, AuditConstants.PHONE_CALL_LOG_ATTR_NAME));
	}

	public static String getReAuditAttributeValue(FormDef formDef) {
		return formDef.getMainInstance().getRoot().getAttributeValue(null, AuditConstants.RE_AUDIT_ATTR_NAME);
	}

	public static Collection<String> getSpeedAuditedFields(FormDef formDef) {
		String speedAuditedFieldsStr = getSpeedAuditedFieldsAttributeValue(formDef);
		if (StringUtils.isBlank(speedAuditedFieldsStr)) {
			// Immutable empty list, so callers cannot add to it.
			return Collections.emptyList();
		}
		return SharedUtils.splitTrimmed(speedAuditedFieldsStr, ",");
	}

	private static String getSpeedAuditedFieldsAttributeValue(FormDef formDef) {
		return formDef.getMainInstance().getRoot().getAttributeValue(null, AuditConstants.SPEED_AUDITED_FIELDS_ATTR_NAME);
	}

	protected static boolean isContained(String speedAuditedField, String speedAuditedFieldsStr) {
		// Null or blank lists become "" before splitting. The match uses equals, so it is exact
		// and case-sensitive.
		Collection<String> speedAuditedFields = SharedUtils.splitTrimmed(StringUtils.defaultIfBlank(speedAuditedFieldsStr, ""), ",");
		return speedAuditedFields.contains(speedAuditedField);
	}

	public static boolean isFieldNameResumable(String fieldName, FormDef formDef) {
		// Resumable fields are those listed in the re-audit attribute, not the speed-audited list.
		String speedAuditedFieldsStr = getReAuditAttributeValue(formDef);
		return isContained(fieldName, speedAuditedFieldsStr);		
	}

	public static void putChoicesAuditMapEntry(JSONObject choicesAuditMap, String fieldName, JSONArray choices, JSONArray labels) {
		try {
			JSONObject choicesInfo = new JSONObject();
			// Entry shape is {"v": choices, "l": labels}. put replaces any earlier entry for the
			// same field name.
			choicesInfo.put("v", choices);
			choicesInfo.put("l", labels);
			choicesAuditMap.put(fieldName, choicesInfo);
		} catch (JSONException ex) {
			throw new RuntimeException("Couldn't update choices audit map.", ex);
		}
	}

	public static void saveChoicesAuditMap(JSONObject choicesAuditMap, TreeElement auditElement) {
		AuditUtils.setLongAttributeValue(auditElement, AuditUtils.CHOICES_MAP_ATTRIBUTE_NAME, choicesAuditMap.toString());
	}

	/**
	 * Serializes an array of strings to a string, with the choices separated by "]|[".
	 * Use {@link #deserializeChoices(String)} to read it back.
	 */
	public static String serializeChoices(JSONArray choicesArray) {
		// An empty array gives "".
		int choiceCount = choicesArray.length();
		StringBuilder choicesStrBldr = new StringBuilder();
		for (int ix = 0; ix < choiceCount; ix++) {
			if (ix > 0) {
				// Delimiter between choices.
				choicesStrBldr.append("]|[");
			}
			try {
				String choice = choicesArray.getString(ix);
				// Replace any delimiter "]|[" inside a choice with a space, so it cannot be mistaken for a separator.
				choice = choice.replaceAll("\\]\\|\\[", " ");
				choicesStrBldr.append(choice);
			} catch (JSONException ex) {
				throw new RuntimeException(ex);
			}
		}
		return choicesStrBldr.toString();
	}

	/**
	 * Store the reference to field that was last viewed while speed-auditing on 
	 * the form's main instance (see {@link FormDef#getMainInstance()}).
	 */
	public static void setLastViewedFieldForSpeed(FormDef formDef, TreeReference fieldRef) {
		// Null removes the attribute. toString(true) keeps predicates such as repeat positions in
		// the stored reference.
		formDef.getMainInstance().getRoot().setAttribute(null, AuditConstants.SPEED_LAST_VIEWED_FIELD_ATTR_NAME, fieldRef == null ? null : fieldRef.toString(true));
	}

	/**
	 * Store the reference to field that was last viewed while text-auditing on 
	 * the form's main instance (see {@link FormDef#getMainInstance()}).
	 */
	public static void setLastViewedFieldForTextAudit(FormDef formDef, TreeReference fieldRef) {
		formDef.getMainInstance().getRoot().setAttribute(null, AuditConstants.TA_LAST_VIEWED_FIELD_ATTR_NAME, fieldRef == null ? null : fieldRef.toString(true));
	}

	public static void setLastViewedFieldTimestampForSpeed(FormDef formDef, long timestamp) {
		// Stored as a decimal string. A missing value reads back as 0.
		formDef.getMainInstance().getRoot().setAttribute(null, AuditConstants.SPEED_LAST_VIEWED_FIELD_TIMESTAMP_ATTR_NAME, String.valueOf(timestamp));
	}

	/**
	 * Persist the timestamp for when
	 * the last field was viewed while text-auditing.
	 */
	public static void setLastViewedFieldTimestampForTextAudit(FormDef formDef, long timestamp) {
		formDef.getMainInstance().getRoot().setAttribute(null, AuditConstants.TA_LAST_VIEWED_FIELD_TIMESTAMP_ATTR_NAME, String.valueOf(timestamp));
	}

	/**
	 * Same functionality as {@link TreeElement#setAttribute(String, String, String)}, but supporting long values.
	 * The value is split into parts of at most 16384 characters, stored as attributeName, attributeName_1, attributeName_2, ...
	 * Parts left over from a previous, longer value are cleared.
	 * @return The index of the last part written.
	 */
	public static int setLongAttributeValue(TreeElement auditElement, String attributeName, String attributeValue) {
		if (attributeValue == null) {
			// Null removes the base part and all numbered parts.
			clearLongAttribute(auditElement, attributeName);
			return 0;
		}
		// Example: 40000 characters give parts of 16384, 16384 and 7232, stored as name, name_1
		// and name_2; the method returns 2.
		List<String> partStrs = splitEqually(attributeValue, 16384);
		if (partStrs.size() == 0) {
			// Empty value; last part index is zero.
			auditElement.setAttribute(null, attributeName, attributeValue);
			return 0;
		}
		auditElement.setAttribute(null, attributeName, partStrs.get(0));
		if (partStrs.size() > 1) {
			for (int ix = 1; ix < partStrs.size(); ix++) {
				String suffixStr = partStrs.get(ix);
				String suffixAttrName = attributeName + "_" + String.valueOf(ix);
				auditElement.setAttribute(null, suffixAttrName, suffixStr);
			}
		}
		// Clear all attributes beyond those set now.
		int ix = partStrs.size();
		while (true) {
			String suffixAttrName = attributeName + "_" + String.valueOf(ix);
			TreeElement suffixElement = auditElement.getAttribute(null, suffixAttrName);
			if (suffixElement == null) {
				break;
			}
			auditElement.setAttribute(null, suffixElement.getName(), null);
			ix += 1;
		}
		int lastSheetIx = partStrs.size() - 1;
		return lastSheetIx;
	}

	public static void setPhoneCallLog(TreeElement auditElement, String phoneCallLog) {
		AuditUtils.setLongAttributeValue(auditElement, AuditConstants.PHONE_CALL_LOG_ATTR_NAME, phoneCallLog);
	}

	public static void setReAuditAttributeValue(FormDef formDef, String fieldNames) {
		// Comma-separated, as isFieldNameResumable splits it. Null removes the attribute.
		formDef.getMainInstance().getRoot().setAttribute(null, AuditConstants.RE_AUDIT_ATTR_NAME, fieldNames);
	}

	public static void setSpeedAuditedFields(FormDef formDef, Collection<String> speedAuditedFields) {
		// Null stores "", which getSpeedAuditedFields reads back as an empty list. A name
		// containing a comma reads back as two names.
		String speedAuditedFieldsStr = speedAuditedFields == null ? "" : StringUtils.join(speedAuditedFields, ",");
		formDef.getMainInstance().getRoot().setAttribute(null, AuditConstants.SPEED_AUDITED_FIELDS_ATTR_NAME, speedAuditedFieldsStr);
	}

	private static List<String> splitEqually(String text, int size) {
		// Capacity is the number of parts rounded up: 16385 characters with size 16384 give 2.
		// Empty text gives an empty list. size must be above 0.
		List<String> ret = new ArrayList<String>((text.length() + size - 1) / size);

		for (int start = 0; start < text.length(); start += size) {
			ret.add(text.substring(start, Math.min(text.length(), start + size)));
		}
		return ret;
	}

	public static void updateChoicesAuditMap(FormEntryPrompt prompt, List<String> choices, List<String> labels, TreeElement auditElement) {
		String fieldName = SharedUtils.getFieldNameForAuditing(prompt.getIndex());
		// Load the stored map, add or replace this field's entry and save it back.
		JSONObject choicesAuditMap = AuditUtils.getChoicesAuditMap(auditElement);
		JSONArray choicesArray = new JSONArray(choices);
		JSONArray choiceLabels = new JSONArray(labels);
		AuditUtils.putChoicesAuditMapEntry(choicesAuditMap, fieldName, choicesArray, choiceLabels);
		AuditUtils.saveChoicesAuditMap(choicesAuditMap, auditElement);
	}
	
}
