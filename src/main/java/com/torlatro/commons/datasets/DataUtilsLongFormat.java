/*
 * Turns a form submission tree into long-format dataset records, one for each group that holds the
 * unique id field, merged with the values of the groups above it. A recursive walk first builds a
 * tree of DataFeedCollectors with one collector per repeat instance. Each unique-id collector is
 * then merged with its ancestors and filtered for emptiness and relevance. Finally the field
 * mappings are checked against the known columns, and the records and column report go back as a
 * DataInterception.
 */
package com.torlatro.commons.datasets;

import com.torlatro.commons.data.DataHolder;
import com.torlatro.commons.data.FieldDataHolder;
import com.torlatro.commons.data.GroupDataHolder;
import com.torlatro.commons.data.RepeatedGroupDataHolder;
import com.torlatro.commons.datasets.fieldmapping.FieldMapping;
import com.torlatro.commons.forms.client.FieldInfoUtils;
import com.torlatro.commons.utils.DBUtils;
import com.torlatro.commons.utils.SharedUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class DataUtilsLongFormat {

	/**
	 * Delegates with Integer.MAX_VALUE as the column limit, so in practice no missing column is
	 * counted as ignored.
	 */
	public static DataInterception determineValuesToPush(String instanceName, GroupDataHolder formFields,
			String uniqueIdField, String relevanceField, List<FieldMapping> fieldMappings,
			List<String> existingColumns, Logger logger) throws DatasetException {

		return determineValuesToPush(instanceName, formFields, uniqueIdField, relevanceField, fieldMappings,
				existingColumns, logger, Integer.MAX_VALUE);
	}

	public static DataInterception determineValuesToPush(String instanceName, GroupDataHolder formFields,
			String uniqueIdField, String relevanceField, List<FieldMapping> fieldMappings,
			List<String> existingColumns, Logger logger, int maxColumns) throws DatasetException {

		// Mappings, the unique id field and the relevance field are all reduced to base names so
		// that the later equality checks compare base names only.
		fieldMappings = removeWildcards(fieldMappings);
		uniqueIdField = FieldInfoUtils.asBase(uniqueIdField);
		relevanceField = FieldInfoUtils.asBase(relevanceField);

		List<DataFeedCollector> allDataFeedCollectors = new ArrayList<DataFeedCollector>();
		// The top collector holds the fields outside any repeat, and its null parent marks the
		// root of the collector tree.
		DataFeedCollector topDataFeedCollector = new DataFeedCollector(null, 0);
		allDataFeedCollectors.add(topDataFeedCollector);
		// For example, take a top field mapped to NAME and a repeat with two instances, each
		// holding the unique id field mapped to CID and a field mapped to AGE. This gives
		// collectors top {NAME}, instance 0 {CID, AGE} and instance 1 {CID, AGE}, and the two
		// instance collectors become two records that each also get NAME.
		determineValuesToPushForGroup(formFields, fieldMappings, uniqueIdField, topDataFeedCollector,
				allDataFeedCollectors);

		// Find unique id collectors.
		List<DataFeedCollector> uniqueIdFeedCollectors = new ArrayList<DataFeedCollector>();
		// Collectors are listed parents first, because each one is added before its repeat
		// children are walked.
		for (DataFeedCollector dataFeedCollector : allDataFeedCollectors) {
			if (dataFeedCollector.isUniqueIdCollector()) {
				uniqueIdFeedCollectors.add(dataFeedCollector);
			}
		}

		// Collect the values to push for each unique id collector, merged with
		// the values of its parents. Skip empty records and records that are
		// not relevant.
		List<Map<String, String>> targetValues = new ArrayList<Map<String, String>>();
		for (DataFeedCollector uniqueIdFeedCollector : uniqueIdFeedCollectors) {
			Map<String, String> pushValues = uniqueIdFeedCollector.getDataFeed();
			DataFeedCollector feedCollector = uniqueIdFeedCollector;
			// pushValues is the collector's own map, so it is filled in place. On a shared dataset
			// field, the child's value is kept over the parent's.
			while ((feedCollector = feedCollector.getParentDataFeedCollector()) != null) {
				Map<String, String> parentFeed = feedCollector.getDataFeed();
				if (!parentFeed.isEmpty()) {
					for (Map.Entry<String, String> parentEntry : parentFeed.entrySet()) {
						if (!pushValues.containsKey(parentEntry.getKey())) {
							pushValues.put(parentEntry.getKey(), parentEntry.getValue());
						}
					}
				}
			}
			if (pushValues.isEmpty()) {
				continue;
			}

			// Relevance is checked on the merged record. With a blank relevance field every record
			// passes; otherwise only records whose value under that key is "1" pass.
			if (!CommonDatasetUtils.isDataFeedRelevant(pushValues, relevanceField)) {
				if (logger != null) {
					logger.info(
							"Streaming instance " + instanceName + ": Data contained "
									+ SharedUtils.getSingularOrPluralString(pushValues.size(), "value")
									+ ", but nothing got published because the data were irrelevant" + " (unique ID"
									+ " field's value: " + pushValues.get(uniqueIdField) + ").");
				}
				continue;
			}

			targetValues.add(pushValues);
		}

		// With no record left the result is DataInterception.empty(), whose tablesExist is null,
		// and the mapping checks below never run, so a blank mapping only throws when there is
		// data.
		if (targetValues.size() == 0) {
			return DataInterception.empty();
		}

		// Check which columns actually exist in the data base,
		// but skip that check if no database action was defined yet.
		List<String> missingColumns = new ArrayList<String>();
		boolean tablesExist = false;

		int columnsIgnored = 0;
		for (FieldMapping fieldMapping : fieldMappings) {
			String formField = fieldMapping.getFormField();
			String datasetField = fieldMapping.getDatasetField();

			// Every mapping must name both sides: a blank dataset field throws E603 and a blank
			// form field throws E604.
			if (StringUtils.isBlank(datasetField)) {
				throw new DatasetException(ErrorCodes.E603);
			}

			if (StringUtils.isBlank(formField)) {
				throw new DatasetException(ErrorCodes.E604);
			}

			final String columnName = DBUtils.columnName(datasetField);
			// A column unknown to both lists is added to missingColumns while existing plus
			// already-missing columns stay below maxColumns; otherwise it counts as ignored. With
			// 3 existing columns, 1 missing column and a limit of 5, the next new column is added
			// (4 < 5) and the one after is ignored (5 is not < 5).
			if (!CommonDatasetUtils.checkForMissingColumn(columnName, existingColumns, missingColumns, maxColumns)) {
				columnsIgnored++;
			}
		}

		// tablesExist is true when existing columns were supplied and false when they are null.
		DataInterception ret = new DataInterception(targetValues, missingColumns, columnsIgnored,
				(existingColumns != null) ? true : tablesExist);

		return ret;
	}

	/**
	 * Walks one group in insertion order and fills the given collector. Plain fields and fields of
	 * nested groups land in the same collector, while each repeat instance gets a new child
	 * collector with its instance index, registered in allDataFeedCollectors before its own walk.
	 */
	private static void determineValuesToPushForGroup(GroupDataHolder group, List<FieldMapping> filteredFieldMappings,
			String uniqueIdField, DataFeedCollector dataFeedCollector, List<DataFeedCollector> allDataFeedCollectors) {

		for (Map.Entry<String, DataHolder> dataEntry : group.entrySet()) {
			DataHolder data = dataEntry.getValue();
			if (data instanceof FieldDataHolder) {
				String formField = dataEntry.getKey();

				FieldMapping fieldMapping = FieldMapping.findFieldMappingByFormField(filteredFieldMappings, formField);
				String datasetFld = (fieldMapping != null) ? fieldMapping.getDatasetField() : null;
				if (datasetFld == null) {
					// Field is not part of this data set. Skip field.
					continue;
				}

				if (dataFeedCollector.contains(datasetFld)) {
					// The first occurrence of a value is kept; later
					// occurrences of the same value outside of repeats are
					// ignored.
					continue;
				}

				dataFeedCollector.addField(datasetFld, ((FieldDataHolder) data).getValue());

				// Only the exact base-named unique id form field marks its collector, so records
				// are produced at the level where that field sits.
				if (formField.equals(uniqueIdField)) {
					dataFeedCollector.setUniqueIdCollector(true);
				}
			} else if (data instanceof GroupDataHolder) {
				determineValuesToPushForGroup((GroupDataHolder) data, filteredFieldMappings, uniqueIdField,
						dataFeedCollector, allDataFeedCollectors);
			} else if (data instanceof RepeatedGroupDataHolder) {
				List<GroupDataHolder> allInstances = ((RepeatedGroupDataHolder) data).getInstances();
				for (int i = 0; i < allInstances.size(); i++) {
					GroupDataHolder nestedGroup = allInstances.get(i);
					DataFeedCollector repeatFeedCollector = new DataFeedCollector(dataFeedCollector, i);
					allDataFeedCollectors.add(repeatFeedCollector);
					determineValuesToPushForGroup(nestedGroup, filteredFieldMappings, uniqueIdField,
							repeatFeedCollector, allDataFeedCollectors);
				}
			}
		}
	}

	/**
	 * Return a copy of the given field mappings with the form and dataset fields reduced to their
	 * base names.
	 */
	public static List<FieldMapping> removeWildcards(List<FieldMapping> fieldMappings) {
		// New FieldMapping objects are built, so the caller's list is not changed, and the update
		// logic action and options are carried over as they are.
		List<FieldMapping> ret = new ArrayList<FieldMapping>();
		for (FieldMapping fieldMapping : fieldMappings) {
			ret.add(new FieldMapping(FieldInfoUtils.asBase(fieldMapping.getFormField()),
					FieldInfoUtils.asBase(fieldMapping.getDatasetField()), fieldMapping.getUpdateLogicAction(),
					fieldMapping.getUpdateLogicOptions()));
		}
		return ret;
	}

	/**
	 * A data feed collector is part of an ordered tree structure.
	 */
	public static class DataFeedCollector {

		/**
		 * Set by the group walk when this collector receives the unique id field; only such
		 * collectors yield records.
		 */
		private boolean uniqueIdCollector;

		private final DataFeedCollector parentDataFeedCollector;

		/**
		 * Position of the repeat instance within its repeat, used only by toString.
		 */
		private final int index;

		/**
		 * Maps dataset field to value in insertion order, and getDataFeed returns this same map
		 * rather than a copy.
		 */
		private final Map<String, String> dataFeed;

		public DataFeedCollector() {
			this(null, 0);
		}

		public DataFeedCollector(DataFeedCollector parentDataFeedCollector, int index) {
			super();
			this.parentDataFeedCollector = parentDataFeedCollector;
			this.index = index;
			this.dataFeed = new LinkedHashMap<String, String>();
		}

		public void addField(String datasetField, String fieldValue) {
			dataFeed.put(datasetField, fieldValue);
		}

		public boolean contains(String datasetField) {
			return dataFeed.containsKey(datasetField);
		}

		public Map<String, String> getDataFeed() {
			return dataFeed;
		}

		public DataFeedCollector getParentDataFeedCollector() {
			return parentDataFeedCollector;
		}

		public boolean isUniqueIdCollector() {
			return uniqueIdCollector;
		}

		public void setUniqueIdCollector(boolean uniqueIdCollector) {
			this.uniqueIdCollector = uniqueIdCollector;
		}

		@Override
		public String toString() {
			return "DataFeedCollector{" + "index=" + index + ", size=" + dataFeed.size() + ", uniqueIdCollector="
					+ uniqueIdCollector + '}';
		}

	}

}
