/*
 * Shared base for dataset sources. Subclasses fill fieldNames, columnNames and columnNamesCache
 * and implement nextDataLine, and nextDataMap turns each line into a name-to-value map.
 */
package com.torlatro.commons.datasets.data;

import com.torlatro.commons.datasets.DatasetException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DatasetSourceBase implements DatasetSource {
	protected List<String> columnNames;
	protected Map<String, String> columnNamesCache;
	protected List<String> fieldNames;
	
	@Override
	public List<String> getColumnNames() {
		return new ArrayList<String>(columnNames);
	}
	
	@Override
	public Map<String, String> getColumnNamesCache() {
		return columnNamesCache;
	}
	
	@Override
	public List<String> getFieldNames() {
		return new ArrayList<String>(fieldNames);
	}
	
	@Override
	public Map<String, String> nextDataMap() throws DatasetException {
		return nextDataMap(false);
	}

	@Override
	public Map<String, String> nextDataMap(boolean column) throws DatasetException {
		// A null line marks the end of the data and is passed on as null.
		List<String> nextDataLine = nextDataLine();
		if (nextDataLine == null) {
			return null;
		}
		Map<String,String> map = new HashMap<String,String>();
		// The loop runs fieldNames.size() times, so the line and columnNames must each hold at
		// least that many entries; a repeated name keeps its last value.
		for (int i=0; i<fieldNames.size(); i++) {
			map.put(column?columnNames.get(i):fieldNames.get(i), nextDataLine.get(i));
		}
		return map;
	}
	
}
