/*
 * Signals, as a DatasetWarning, an attached .csv file whose columns cannot be told apart, and
 * keeps the filename and the conflicting column names for callers.
 */
package com.torlatro.commons.datasets;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DatasetColumnsConflictException extends DatasetWarning {

	private static final long serialVersionUID = 4352613253267045336L;

	private final String filename;

	private final List<String> conflictingColumns;

	/**
	 * The message lists the columns joined by " - ", the same form that
	 * getConflictingColumnsAsString returns.
	 */
	public DatasetColumnsConflictException(String filename, List<String> conflictingColumns) {
		super("Cannot use the attached .csv file (" + filename
				+ ") because there are some columns that cannot be uniquely identified: "
				+ StringUtils.join(conflictingColumns, " - ")
				+ ". Please use more english letters for those fields and try again.");
		this.filename = filename;
		this.conflictingColumns = conflictingColumns;
	}

	public List<String> getConflictingColumns() {
		return conflictingColumns;
	}

	public String getConflictingColumnsAsString() {
		return StringUtils.join(getConflictingColumns(), " - ");
	}

	public String getFilename() {
		return filename;
	}

}
