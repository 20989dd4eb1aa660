package com.torlatro.commons.datasets.data;

import au.com.bytecode.opencsv.CSVReader;

import com.torlatro.commons.datasets.DatasetColumnsConflictException;
import com.torlatro.commons.datasets.DatasetException;
import com.torlatro.commons.datasets.DatasetWarning;
import com.torlatro.commons.datasets.ErrorCodes;
import com.torlatro.commons.utils.DBUtils;
import com.torlatro.commons.utils.MessageLogger;
import com.torlatro.commons.utils.UnicodeBOMInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Reads a UTF-8 CSV whose first row holds the field names; a .zip input is read from its first
 * entry only.
 */
public class DatasetSourceInputStreamImpl extends DatasetSourceBase implements DatasetSource {

	private final String filename;
	private final UnicodeBOMInputStream inputStream;
	private final CSVReader reader;
	private final NormalizedHeader normalizedHeader;
	
	public DatasetSourceInputStreamImpl(InputStream is, String filename, MessageLogger messageLogger) throws IOException, DatasetWarning {
		// The extension check ignores case, and getFilename() then reports the entry name, not the
		// archive name.
		if (filename.toLowerCase().endsWith(".zip")) {
			ZipInputStream zis = new ZipInputStream(is);
			ZipEntry entry = zis.getNextEntry();
			if (entry == null) {
				throw new DatasetWarning("The file " + filename + " is empty.");
			}
			this.filename = entry.getName();
			inputStream = new UnicodeBOMInputStream(zis);
		} else {
			this.filename = filename;
			inputStream = new UnicodeBOMInputStream(is);
		}
		UnicodeBOMInputStream.BOM bom = inputStream.getBOM();
		if (!bom.equals(UnicodeBOMInputStream.BOM.NONE)) {
			messageLogger.warn("detected BOM "+bom+" into " + filename);
		}
		// Skipped before the reader is built so the BOM bytes do not end up inside the first
		// header name.
		inputStream.skipBOM();
		
		// An unused character is given as the escape character
		reader = new CSVReader(new InputStreamReader(inputStream, "UTF-8"), ",".charAt(0), "\"".charAt(0), "\0".charAt(0));

		// Reading the header which contains dataset column names
		String[] headerRow = reader.readNext();

		// Blank header columns are ignored, so the header row is normalized
		// to drop them and remember their indexes for subsequent reads
		normalizedHeader = new NormalizedHeader(headerRow);

		// adding the normalized header row when checking for column conflicts since the
		// data lines from this datasource will be generated from the same headers
		String[] normalizedHeaderRow = normalizedHeader.getNormalizedHeaderRow();
		// Runs before any field is recorded, so a conflicting header makes construction fail.
		List<String> matchingColumns = DBUtils.findMatchingColumnsAfterSafeningNames(normalizedHeaderRow);
		if (matchingColumns != null && matchingColumns.size() > 0) {
			throw new DatasetColumnsConflictException(this.filename, matchingColumns);
		}

		fieldNames = new ArrayList<String>();
		columnNames = new ArrayList<String>();
		columnNamesCache = new LinkedHashMap<String,String>();
		if (normalizedHeaderRow != null) {
			for(String fieldName : normalizedHeaderRow) {
				// Trimmed so " age" and "age" give the same field and column name.
				fieldName = fieldName.trim();
				fieldNames.add(fieldName);
				String columnName = DBUtils.columnName(fieldName);
				columnNames.add(columnName);
				columnNamesCache.put(fieldName, columnName);
			}
		}

		messageLogger.warn("Resource file " + filename + " has " + fieldNames.size() + " columns.");
	}

	@Override
	public String getFilename() {
		return filename;
	}

	@Override
	public List<String> nextDataLine() throws DatasetException {
		try {
			String[] data = reader.readNext();
			if (data == null) {
				return null;
			}
			
			// Removing blank data fields using normalized header
			List<Integer> blankHeaderIndexes = normalizedHeader.getBlankHeaderIndexes();
			if (blankHeaderIndexes != null) {
				// Note that blankHeaderIndexes should be removed in reverse order when 
				// removing multiple array element, in order to the removal operations to 
				// work correctly for subsequent indexes that would not be affected by elements
				// previously removed, since the array is shrinked by one every time an element
				// is removed
				for (int i=blankHeaderIndexes.size()-1; i>=0; i--) {
					// Example: header "a,,b," gives blank indexes [1, 3]; row "1,x,2,y" drops
					// index 3, then 1, leaving "1,2".
					Integer blankIndex = blankHeaderIndexes.get(i);
					// A short row may not reach a blank index, e.g. index 3 in a two-value row;
					// such indexes are skipped.
					if (blankIndex <= (data.length-1)) {
						data = (String[]) ArrayUtils.remove(data, blankIndex);
					}
				}
			}
			
			int numberOfFields = fieldNames.size();
			// Compared after blank columns are removed, so a row is measured against the
			// normalized header width.
			if (data.length != numberOfFields) {
				// Fill up with blanks
				data = DBUtils.fillUpNullValues(data, numberOfFields);
			}
			return Arrays.asList(data);
		} catch(IOException ex) {
			// Every read failure surfaces as E600, keeping the original exception as cause.
			throw new DatasetException(ErrorCodes.E600, ex.getMessage(), ex);
		}
	}

	@Override
	public void release() {
		// Each close has its own try so a failure on the stream still lets the reader close; both
		// errors are ignored.
		try {
			this.inputStream.close();
		} catch (IOException e) {
			// ignore
		}
		try {
			this.reader.close();
		} catch (IOException e) {
			// ignore
		}
	}
	
	/**
	 * Separates blank header cells (null, empty or whitespace only) from named ones; blank indexes
	 * are kept in ascending order.
	 */
	static class NormalizedHeader {
		private final String[] normalizedHeaderRow;
		private final List<Integer> blankHeaderIndexes;
		
		public NormalizedHeader(String[] headerRow) {
			// Both results stay null for an empty file, which is why callers check them for null.
			if (headerRow == null) {
				normalizedHeaderRow = null;
				blankHeaderIndexes = null;
			} else {
				// Removing blank header fields and getting blank header indexes out of the raw header
				blankHeaderIndexes = new ArrayList<Integer>();
				List<String> tmpNormalizedHeaderRow = new ArrayList<String>();
				for (int i=0; i<headerRow.length; i++) {
					String header = headerRow[i];
					if (StringUtils.isNotBlank(header)) {
						tmpNormalizedHeaderRow.add(header);
					} else {
						blankHeaderIndexes.add(i);
					}
				}
				normalizedHeaderRow = tmpNormalizedHeaderRow.toArray(new String[tmpNormalizedHeaderRow.size()]);
			}
		}
		
		public List<Integer> getBlankHeaderIndexes() {
			return blankHeaderIndexes;
		}
		
		public String[] getNormalizedHeaderRow() {
			return normalizedHeaderRow;
		}
		
	}
}
