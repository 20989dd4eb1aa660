package com.torlatro.commons.datasets;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataInterception {

	/**
	 * User defined value that identifies the values of the data. This field is optional.
	 */
	private String enumeratorFieldValue;

	/**
	 * Column name - value map.
	 */
	private final List<Map<String, String>> targetValues;

	/**
	 * Column names not in existingColumns that are to be added, up to the column limit.
	 */
	private final List<String> missingColumns;

	/**
	 * Number of columns in the dataset that exceeded the column limit and, therefore, have not
	 * been pushed.
	 */
	private final int columnsIgnored;

	/**
	 * True if the existing columns were known, false if not, null for empty results.
	 */
	private final Boolean tablesExist;

	/**
	 * Result for nothing to push: no rows, no missing columns, and tablesExist left null.
	 */
	public static DataInterception empty() {
		return new DataInterception(Collections.emptyList(), Collections.emptyList(), 0, null);
	}

	public DataInterception(List<Map<String, String>> targetValues, List<String> missingColumns,
			int columnsIgnored, Boolean tablesExist) {
		this.targetValues = targetValues;
		this.missingColumns = missingColumns;
		this.columnsIgnored = columnsIgnored;
		this.tablesExist = tablesExist;
	}

	public boolean containsNoData() {
		List<Map<String, String>> vals = getTargetValues();
		// Only the first row is inspected; data in later rows is not considered.
		return vals == null || vals.isEmpty() || vals.get(0).isEmpty();
	}

	public int getColumnsIgnored() {
		return columnsIgnored;
	}

	public String getEnumeratorFieldValue() {
		return enumeratorFieldValue;
	}

	public List<String> getMissingColumns() {
		return missingColumns;
	}

	public Boolean getTablesExist() {
		return tablesExist;
	}

	public List<Map<String, String>> getTargetValues() {
		return targetValues;
	}

	public void setEnumeratorFieldValue(String enumeratorFieldValue) {
		this.enumeratorFieldValue = enumeratorFieldValue;
	}

}
