package com.torlatro.commons.datasets.data;

import com.torlatro.commons.datasets.DatasetException;

import java.util.List;
import java.util.Map;

/**
 * Source of dataset rows read one line at a time; each line lines up by position with
 * getFieldNames().
 */
public interface DatasetSource {
	
	public List<String> getColumnNames();

	public Map<String, String> getColumnNamesCache();

	public List<String> getFieldNames();
	
	public String getFilename();
	
	/**
	 * Returns null once no lines remain, which ends the read loop.
	 */
	public List<String> nextDataLine() throws DatasetException;

	/**
	 * Get the field names and values of the next data line.
	 * 
	 * @return A map where the key corresponds to the field name and the value corresponds to the field value.
	 * 
	 * @see {@link DatasetSource#getFieldNames()}
	 */
	public Map<String, String> nextDataMap() throws DatasetException;

	/**
	 * When column is true the keys are column names, not field names.
	 */
	public Map<String, String> nextDataMap(boolean column) throws DatasetException;

	public void release();
	
}
