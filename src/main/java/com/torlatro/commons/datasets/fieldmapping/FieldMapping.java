package com.torlatro.commons.datasets.fieldmapping;

import com.torlatro.commons.datasets.CommonDatasetUtils;
import com.torlatro.commons.datasets.FieldMatch;
import com.torlatro.commons.forms.client.FieldInfoUtils;

import j$.util.Objects;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Links a form field to a dataset field, with the action and options used when updating the value.
 */
public class FieldMapping implements Serializable {

	private String formField;

	private String datasetField;

	private FieldUpdateLogicAction updateLogicAction;

	private FieldUpdateLogicOptions updateLogicOptions;

	public FieldMapping() {
	}

	public FieldMapping(String formField, String datasetField) {
		// Defaults to REPLACE with no options.
		this(formField, datasetField, FieldUpdateLogicAction.REPLACE, null);
	}

	public FieldMapping(String formField, String datasetField, FieldUpdateLogicAction updateLogicAction, FieldUpdateLogicOptions updateLogicOptions) {
		super();
		this.formField = formField;
		this.datasetField = datasetField;
		this.updateLogicAction = updateLogicAction;
		this.updateLogicOptions = updateLogicOptions;
	}

	/**
	 * A null formField never matches; the first mapping with an equal form field wins.
	 */
	public static FieldMapping findFieldMappingByFormField(List<FieldMapping> mappings, String formField) {
		for (FieldMapping fieldMapping : mappings) {
			if (formField != null && formField.equals(fieldMapping.getFormField())) {
				return fieldMapping;
			}
		}
		return null;
	}

	/**
	 * Looks for the FieldMapping in the given collection mappings with the same datasetField value as datasetField
	 * parameter. Update logic options of the mapping in the collection override the default options of the returned
	 * object for the new association. This is in case of repeat group fields with dimensions where the same field
	 * could be used for multiple dimensions (e.g. field::1, field::2)
	 * @param mappings			Collection of mappings with unique values for the datasetField property
	 * @param datasetField		Dataset field name
	 * @param formFields		All form fields (could be used for dimension tricks)
	 * @return					Returns the new mapping entity or null
	 */
	public static FieldMapping getFieldMappingByDatasetField(List<FieldMapping> mappings, String datasetField, Map<String, String> formFields) {
		// fieldBase is changed only when a repeated mapping has instances in formFields, and the
		// stripped value carries over to later iterations.
		String fieldBase = datasetField;
		for (FieldMapping fieldMapping : mappings) {
			if (datasetField != null && FieldInfoUtils.isRepeated(fieldMapping.getDatasetField())) {
				List<FieldMatch> fieldMatches = CommonDatasetUtils.getMatchingInstances(fieldMapping.getDatasetField(), formFields.keySet());
				if (!fieldMatches.isEmpty()) {
					// Removing dimension from dataset fields
					fieldBase = datasetField.replace(fieldMatches.get(0).getDimension(), "");
				}
			}
			// Builds a new mapping that keeps the caller's datasetField, with its dimension;
			// entries in mappings are never changed. A null datasetField always yields null.
			if (datasetField != null && fieldBase.equals(FieldInfoUtils.asBase(fieldMapping.getDatasetField()))) {
				return new FieldMapping(fieldMapping.getFormField(), datasetField, fieldMapping.getUpdateLogicAction(), fieldMapping.getUpdateLogicOptions());
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		FieldMapping that = (FieldMapping)o;
		// Compares all four fields, as hashCode does; keep the two in step when adding fields.
		return Objects.equals(formField,that.formField) && Objects.equals(datasetField,that.datasetField)
				&& Objects.equals(updateLogicAction,that.updateLogicAction)
				&& Objects.equals(updateLogicOptions,that.updateLogicOptions);
	}

	public String getDatasetField() {
		return datasetField;
	}

	public String getFormField() {
		return formField;
	}

	public FieldUpdateLogicAction getUpdateLogicAction() {
		return updateLogicAction;
	}

	public FieldUpdateLogicOptions getUpdateLogicOptions() {
		return updateLogicOptions;
	}

	@Override
	public int hashCode() {
		return Objects.hash(formField,datasetField,updateLogicAction,updateLogicOptions);
	}

	public void setDatasetField(String datasetField) {
		this.datasetField = datasetField;
	}

	public void setFormField(String formField) {
		this.formField = formField;
	}

	public void setUpdateLogicAction(FieldUpdateLogicAction updateLogicAction) {
		this.updateLogicAction = updateLogicAction;
	}

	public void setUpdateLogicOptions(FieldUpdateLogicOptions updateLogicOptions) {
		this.updateLogicOptions = updateLogicOptions;
	}

}
