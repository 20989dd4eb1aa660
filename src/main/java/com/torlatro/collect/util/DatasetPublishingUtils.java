/*
 * Works out which values of one submission should be pushed into a linked dataset file. The
 * submission XML bytes are parsed and flattened in one of two shapes chosen by the server's link
 * format code. In long format the values are grouped using the unique id field; in wide format
 * they form a single map for the instance. That data goes with the dataset's current column names
 * and the field mappings to the matching DataUtils helper, which returns the DataInterception.
 * Both paths share the same field cap.
 */
package com.torlatro.collect.util;

import com.torlatro.collect.datasets.DatasetPublisher;
import com.torlatro.commons.data.GroupDataHolder;
import com.torlatro.commons.datasets.DataInterception;
import com.torlatro.commons.datasets.DataLinkFormat;
import com.torlatro.commons.datasets.DataUtilsLongFormat;
import com.torlatro.commons.datasets.DataUtilsWideFormat;
import com.torlatro.commons.datasets.DatasetException;
import com.torlatro.commons.datasets.fieldmapping.FieldMapping;
import com.torlatro.commons.utils.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.raltalor.collect.android.application.Collect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Utility class to help calculate publishing of data to linked datasets
 *
 */
public final class DatasetPublishingUtils {
	/**
	 * Cap passed to both determineValuesToPush helpers as their field limit.
	 */
	private final static int maxFieldsPerDatasetSubmissions = 1890;
	
	/**
	 * Column names are read from the dataset file before either branch, so both paths see the
	 * file's current layout.
	 */
	public static DataInterception calculatePublishingData (File datasetFile, List<FieldMapping> fieldMappings, int publishingLinkFormatValue, String uniqueIdField,
    		String relevanceField, String instanceId, byte[] xmlSubmission, Collection<String> binaryFileNames) throws Exception {
		// Uses DatasetPublisher's logger name, so helper messages appear alongside the publisher's
		// own.
		Logger logger =  LoggerFactory.getLogger(DatasetPublisher.class);
		List<String> columnNames = getDatasetColumnNames(datasetFile);
		// The incoming integer is compared with each enum's value; a code equal to
		// DataLinkFormat.LONG.getValue() takes the long path.
		if (publishingLinkFormatValue == DataLinkFormat.LONG.getValue()) {
			GroupDataHolder fieldValuesLongFormat = createSubmissionDataFeedLongFormat(xmlSubmission, binaryFileNames, uniqueIdField);
			return DataUtilsLongFormat.determineValuesToPush(instanceId, fieldValuesLongFormat, uniqueIdField, relevanceField, fieldMappings, columnNames,
					logger, maxFieldsPerDatasetSubmissions);
		} else if (publishingLinkFormatValue == DataLinkFormat.WIDE.getValue()) {
			Map<String, String> fieldValuesWideFormat = createSubmissionDataFeedWideFormat(xmlSubmission, instanceId, binaryFileNames);
			return DataUtilsWideFormat.determineValuesToPush(instanceId, fieldValuesWideFormat, relevanceField, fieldMappings, columnNames, logger, maxFieldsPerDatasetSubmissions);
        } else {
	        // Any other code stops publishing with a DatasetException rather than using a guessed
	        // shape.
	        throw new DatasetException(null, "Unknown publishing link format: " + publishingLinkFormatValue + ". Perhaps the server has downgraded to an older version?");
        }

    }

	private static Map<String, String> createSubmissionDataFeedWideFormat(byte[] xmlSubmission, String uuid, Collection<String> binaryFileNames) throws Exception {
		// The instance id is passed as the uuid argument, so wide-format values are keyed to this
		// instance.
		return XmlUtils.extractValuesWideFormat(Utils.asXML(xmlSubmission).getDocumentElement(), uuid, false, binaryFileNames, null);
	}

	private static GroupDataHolder createSubmissionDataFeedLongFormat(byte[] xmlSubmission, Collection<String> binaryFileNames,
			String uniqueIdField) throws ParserConfigurationException, IOException, SAXException {
		return XmlUtils.extractValuesLongFormat(Utils.asXML(xmlSubmission).getDocumentElement(), false, binaryFileNames, uniqueIdField, null);
	}

	private static List<String> getDatasetColumnNames(File datasetFile) {
		// Delegates to the app's dataset manager and wraps the returned array in a fixed-size list
		// view.
		return Arrays.asList(Collect.getInstance().getDatasetManager().getColumnNames(datasetFile));
	}

}
