/*
 * Describes how a form publishes into a dataset: the target dataset, its unique record field, a
 * joining field and a relevance field, a link format number, and field mappings from form fields
 * to dataset fields. constructPublishingLinkInfo parses a JSON array string into a list of these
 * with org.json. fieldMappingsToJson writes the mappings of a single link back out, using the same
 * keys the parser reads for each mapping. getFormFields lists the form side of the mappings.
 */
package com.torlatro.commons.datasets.json;

import com.torlatro.commons.datasets.fieldmapping.FieldMapping;
import com.torlatro.commons.datasets.fieldmapping.FieldUpdateLogicAction;
import com.torlatro.commons.datasets.fieldmapping.FieldUpdateLogicOptions;
import com.torlatro.commons.datasets.fieldmapping.Position;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishingLinkInfo {
	
	private String datasetId;
	private String datasetUniqueRecordField;
	private String joiningField;
	private String relevanceField;
	private List<FieldMapping> fieldMappingList;
	private int linkFormat;
	
	public PublishingLinkInfo() {
		
	}

	public PublishingLinkInfo(String datasetId, String datasetUniqueRecordField, String joiningField,
			String relevanceField, int linkFormat, List<FieldMapping> fieldMappingList) {
		this.datasetId = datasetId;
		this.datasetUniqueRecordField = datasetUniqueRecordField;
		this.joiningField = joiningField;
		this.relevanceField = relevanceField;
		this.fieldMappingList = fieldMappingList;
		this.linkFormat = linkFormat;
	}

	/**
	 * Returns null, not an empty list, for null or blank input and for any JSONException, such as
	 * a missing required key. So one bad entry discards the whole list, while "[]" yields an empty
	 * list. An action or position name that matches no enum constant makes valueOf throw
	 * IllegalArgumentException, which this method does not catch.
	 */
	public static List<PublishingLinkInfo> constructPublishingLinkInfo(String publishingLinkInfoList) {
		if (publishingLinkInfoList == null || publishingLinkInfoList.trim().length() == 0) {
			return null;
		}
		
		try {
			JSONArray linkInfoListArray = new JSONArray(publishingLinkInfoList);
			
			List<PublishingLinkInfo> links = new ArrayList<>();
			
			for (int i = 0; i < linkInfoListArray.length(); i++) {

				JSONObject linkInfo = linkInfoListArray.getJSONObject(i);
				// getString and getJSONArray throw when the key is absent, so every link object
				// must carry all six keys, including fieldMappingList.
				String datasetId = linkInfo.getString("datasetId");
				String datasetUniqueRecordField = linkInfo.getString("datasetUniqueRecordField");
				String joiningField = linkInfo.getString("joiningField");
				String relevanceField = linkInfo.getString("relevanceField");
				int linkFormat = linkInfo.getInt("linkFormat");
				JSONArray fieldMappingArray = linkInfo.getJSONArray("fieldMappingList");
				
				List<FieldMapping> fieldMappings = new ArrayList<>();

				for (int j = 0; j < fieldMappingArray.length(); j++) {
					JSONObject fieldMappingJSONObject = fieldMappingArray.getJSONObject(j);
					String formField = fieldMappingJSONObject.getString("formField");
					String datasetField = fieldMappingJSONObject.getString("datasetField");
					String updateLogicAction = fieldMappingJSONObject.getString("updateLogicAction");
					FieldUpdateLogicOptions updateLogicOptions = null;
					// isNull is true both for a missing key and for an explicit JSON null, so
					// either case gives a mapping with null options.
					if (!fieldMappingJSONObject.isNull("updateLogicOptions")) {
						JSONObject updateOptions = fieldMappingJSONObject.getJSONObject("updateLogicOptions");
						Position position;
						// A missing, null or blank position becomes a null Position. Any other
						// text must match a Position constant name exactly.
						if (updateOptions.isNull("position") || StringUtils.isBlank(updateOptions.getString("position")) || updateOptions.isNull("position")) {
							position = null;
						} else {
							position = Position.valueOf(updateOptions.getString("position"));
						}
						// The separator is read with getString, so the key must be present
						// whenever an options object is given.
						String separator = updateOptions.getString("separator");
						updateLogicOptions = new FieldUpdateLogicOptions(separator, position);
					}
					fieldMappings.add(new FieldMapping(formField, datasetField, FieldUpdateLogicAction.valueOf(updateLogicAction), updateLogicOptions));
				}
				
				links.add(new PublishingLinkInfo(datasetId, datasetUniqueRecordField, joiningField, relevanceField, linkFormat, fieldMappings));
			}
			
			return links;
			
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Serialises only the link's field mappings, not its other properties. It returns null when
	 * the mapping list is null and "[]" when the list is empty. Null options are written as an
	 * explicit JSON null, which the parser's isNull check reads back as no options.
	 */
	public static String fieldMappingsToJson(PublishingLinkInfo linkInfo) throws JSONException {
		JSONArray fieldMappingsArray = null;
		List<FieldMapping> fieldMappingList = linkInfo.getFieldMappingList();
		if (fieldMappingList != null) {
			fieldMappingsArray = new JSONArray();
			
			for (FieldMapping fm : fieldMappingList) {
				JSONObject fieldMappingJO = new JSONObject();
				fieldMappingJO.put("formField", fm.getFormField());
				fieldMappingJO.put("datasetField", fm.getDatasetField());
				fieldMappingJO.put("updateLogicAction", fm.getUpdateLogicAction());
				if(fm.getUpdateLogicOptions() != null) {
					JSONObject updateLogicOptionsJSONObject = new JSONObject();
					updateLogicOptionsJSONObject.put("separator", fm.getUpdateLogicOptions().getSeparator());
					updateLogicOptionsJSONObject.put("position", fm.getUpdateLogicOptions().getPosition());
					fieldMappingJO.put("updateLogicOptions", updateLogicOptionsJSONObject);
				} else {
					fieldMappingJO.put("updateLogicOptions", JSONObject.NULL);
				}
				fieldMappingsArray.put(fieldMappingJO);
			}
		}
		if (fieldMappingsArray != null) {			
			return fieldMappingsArray.toString();
		} else {
			return null;
		}
	}

	public String getDatasetId() {
		return datasetId;
	}
	
	public String getDatasetUniqueRecordField() {
		return datasetUniqueRecordField;
	}
	
	public List<FieldMapping> getFieldMappingList() {
		return fieldMappingList;
	}
	
	/**
	 * Collects the form field of each mapping, in list order. The mapping list must be non-null,
	 * because the loop iterates over it directly.
	 */
	public List<String> getFormFields() {
		List<String> formFields = new ArrayList<>();
		for (FieldMapping fm : getFieldMappingList()) {
			formFields.add(fm.getFormField());
		}
		return formFields;
	}
	
	public String getJoiningField() {
		return joiningField;
	}
	
	public int getLinkFormat() {
		return linkFormat;
	}
	
	public String getRelevanceField() {
		return relevanceField;
	}

	public void setDatasetId(String datasetId) {
		this.datasetId = datasetId;
	}

	public void setDatasetUniqueRecordField(String datasetUniqueRecordField) {
		this.datasetUniqueRecordField = datasetUniqueRecordField;
	}

	public void setFieldMappingList(List<FieldMapping> fieldMappingList) {
		this.fieldMappingList = fieldMappingList;
	}
	
	public void setJoiningField(String joiningField) {
		this.joiningField = joiningField;
	}
	
	public void setLinkFormat(int linkFormat) {
		this.linkFormat = linkFormat;
	}

	public void setRelevanceField(String relevanceField) {
		this.relevanceField = relevanceField;
	}
}
