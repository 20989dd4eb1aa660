package com.torlatro.commons.datasets.data;

import com.torlatro.commons.datasets.DatasetWarning;
import com.torlatro.commons.utils.MessageLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a dataset from a CSV file (or the first entry of a .zip file), as
 * DatasetSourceInputStreamImpl reads a stream; release() closes the file.
 */
public class DatasetSourceFileImpl extends DatasetSourceInputStreamImpl {

	public DatasetSourceFileImpl(File file, MessageLogger messageLogger) throws IOException, DatasetWarning {
		super(new FileInputStream(file), file.getName(), messageLogger);
	}

}
