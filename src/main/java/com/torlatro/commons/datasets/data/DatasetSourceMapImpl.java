package com.torlatro.commons.datasets.data;

import com.torlatro.commons.datasets.DatasetException;
import com.torlatro.commons.utils.DBUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Single-row source built from a map whose keys are field names and values are the row contents.
 */
public class DatasetSourceMapImpl extends DatasetSourceBase implements DatasetSource {
	
	private final List<String> values;
	
	private boolean valuesReturned = false;
	
	/**
	 * Names and values are filled in the same loop, so both follow the map's iteration order and
	 * stay aligned.
	 */
	public DatasetSourceMapImpl(Map<String, String> properties) {
		this.fieldNames = new ArrayList<String>();
		this.columnNames = new ArrayList<String>();
		this.values = new ArrayList<String>();
		// We assume the key is the field name and the value the content
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			String fieldName = entry.getKey().trim();
			fieldNames.add(fieldName);
			columnNames.add(DBUtils.columnName(fieldName));
			// Values are kept in the map's iteration order
			values.add(entry.getValue());
		}
	}
	
	@Override
	public String getFilename() {
		return null;
	}
	
	@Override
	public List<String> nextDataLine() throws DatasetException {
		if (!valuesReturned) {
			valuesReturned = true;
			// Hands out the stored list itself on the first call; every later call returns null.
			return values;
		}
		return null;
	}

	@Override
	public void release() {
		// Nothing
	}
}
