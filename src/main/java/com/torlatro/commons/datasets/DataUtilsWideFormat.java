/*
 * Maps one flat submission, keyed by form field names, to a single wide-format dataset record.
 * Each field mapping is checked and resolved to concrete dataset columns, and repeated fields
 * expand into one column per matching instance. Column availability is tracked against the
 * existing columns and maxColumns. The submission values are then renamed through the resulting
 * form-to-dataset map.
 */
package com.torlatro.commons.datasets;

import com.torlatro.commons.datasets.fieldmapping.FieldMapping;
import com.torlatro.commons.forms.client.FieldInfoUtils;
import com.torlatro.commons.utils.DBUtils;
import com.torlatro.commons.utils.SharedUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class DataUtilsWideFormat {

	/**
	 * Delegates with Integer.MAX_VALUE as the column limit.
	 */
	public static DataInterception determineValuesToPush(String instanceName, Map<String, String> fieldValues,
			String relevanceField, List<FieldMapping> filteredFieldMappings, List<String> existingColumns, Logger logger)
					throws DatasetException {

		return determineValuesToPush(instanceName, fieldValues, relevanceField, filteredFieldMappings, existingColumns,
				logger, Integer.MAX_VALUE);
	}

	public static DataInterception determineValuesToPush(String instanceName, Map<String, String> fieldValues,
			String relevanceField, List<FieldMapping> filteredFieldMappings, List<String> existingColumns, Logger logger,
			int maxColumns) throws DatasetException {

		// No values or irrelevant data give DataInterception.empty() before any mapping is
		// validated.
		if (fieldValues == null || fieldValues.size() == 0) {
			return DataInterception.empty();
		}

		if (!CommonDatasetUtils.isDataFeedRelevant(fieldValues, relevanceField)) {
			if (logger != null) {
				logger.info("Streaming instance " + instanceName + ": Data contained "
						+ SharedUtils.getSingularOrPluralString(fieldValues.size(), "value")
						+ ", but nothing got published because the data were irrelevant.");
			}
			return DataInterception.empty();
		}

		List<String> missingColumns = new ArrayList<String>();

		// Check which columns actually exist in the data base,
		// but skip that check if no database action was defined yet.
		// In wide format, we assume that for both form and dataset
		// a column should be repeated if it is a repeat column.
		// The dimension will be added to the base name of the dataset column.
		Map<String, String> formFieldToDatasetFieldMap = new LinkedHashMap<String, String>();
		boolean tablesExist = false;
		int columnsIgnored = 0;
		for (FieldMapping fieldMapping : filteredFieldMappings) {

			String formField = fieldMapping.getFormField();
			String datasetField = fieldMapping.getDatasetField();

			if (StringUtils.isBlank(datasetField)) {
				throw new DatasetException(ErrorCodes.E603);
			}

			if (StringUtils.isBlank(formField)) {
				throw new DatasetException(ErrorCodes.E604);
			}

			// When both sides are repeated, each submitted key made of the form field's base name
			// plus a dimension such as "_2" or "_1_3" is paired with the dataset base name plus
			// the same dimension. For example, keys age_1 and age_2 for base age and dataset base
			// AGE give columns for AGE_1 and AGE_2, while age_x is skipped.
			if (FieldInfoUtils.isRepeated(formField) && FieldInfoUtils.isRepeated(datasetField)) {

				List<FieldMatch> allMatchingFieldMatches = CommonDatasetUtils.getMatchingInstances(formField,
						fieldValues.keySet());

				for (FieldMatch matchingFieldMatch : allMatchingFieldMatches) {

					String formFieldInstance = matchingFieldMatch.getInstanceName();
					String dimension = matchingFieldMatch.getDimension();

					// Basic checks. We don't even look at field values.
					// Generate target dataset field name instance name
					// and compute column name.
					final String datasetInstanceFld = FieldInfoUtils.asBase(datasetField) + dimension;

					final String columnName = DBUtils.columnName(datasetInstanceFld);
					// Columns that do not fit the limit are counted and left out of the map, so
					// their values are dropped from the record.
					if (CommonDatasetUtils.checkForMissingColumn(columnName, existingColumns, missingColumns,
							maxColumns)) {
						formFieldToDatasetFieldMap.put(formFieldInstance, datasetInstanceFld);
					} else {
						columnsIgnored++;
					}
				}
			} else {
				// A mapping repeated on only one side, or on neither, maps the form field name
				// one-to-one without expansion.
				final String columnName = DBUtils.columnName(datasetField);
				if (CommonDatasetUtils.checkForMissingColumn(columnName, existingColumns, missingColumns, maxColumns)) {
					formFieldToDatasetFieldMap.put(formField, datasetField);
				} else {
					columnsIgnored++;
				}
			}
		}

		// The record follows the submission's order. Unmapped fields are dropped, null values
		// become empty strings, and when two form fields map to the same dataset field the later
		// one wins.
		Map<String, String> newFieldValues = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> entry : fieldValues.entrySet()) {
			String formField = entry.getKey();
			if (formFieldToDatasetFieldMap.containsKey(formField)) {
				String datasetField = formFieldToDatasetFieldMap.get(formField);
				String existingValue = entry.getValue();
				if (existingValue == null) {
					existingValue = "";
				}

				newFieldValues.put(datasetField, existingValue);
			}
		}

		// tablesExist is true when existing columns were supplied and false otherwise.
		return new DataInterception(Collections.singletonList(newFieldValues), missingColumns, columnsIgnored,
				(existingColumns != null) ? true : tablesExist);
	}

}
