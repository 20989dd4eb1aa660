package com.torlatro.commons.datasets;

import com.torlatro.commons.datasets.fieldmapping.FieldMapping;
import com.torlatro.commons.datasets.fieldmapping.Position;
import com.torlatro.commons.datasets.json.DatasetUpdateOrderField;
import com.torlatro.commons.datasets.xml.DatasetDef;
import com.torlatro.commons.forms.client.FieldInfoUtils;
import com.torlatro.commons.utils.CommonServerUtils;
import com.torlatro.commons.utils.KmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.lang3.StringUtils;
import org.kxml2.kdom.Element;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CommonDatasetUtils {

	public static final String CSV_DELIMITING_CHAR = ",";

	public static final String CSV_ESCAPE_CHAR = "\u0000";

	public static final String CSV_QUOTE_CHAR = "\"";

	public static final String DATASETS_JSON_INFO_FILE_NAME = "datasets.json";

	private static final Pattern DIMENSION_REGEX_PATTERN = Pattern.compile("(\\_(\\d+))+");

	public static List<String> asNullSafeList(String csv) {
		return asNullSafeList(csv, CSV_DELIMITING_CHAR);
	}

	public static List<String> asNullSafeList(String csv, String split) {
		List<String> ret;
		if (csv == null) {
			ret = new ArrayList<String>();
		} else {
			ret = new ArrayList<String>(Arrays.asList(StringUtils.splitByWholeSeparator(csv, split)));
		}
		return ret;
	}

	public static String asNullSafeString(List<String> aList) {
		return asNullSafeString(aList, CSV_DELIMITING_CHAR);
	}

	public static String asNullSafeString(List<String> aList, String delim) {
		String ret;
		if (aList == null) {
			ret = "";
		} else {
			ret = StringUtils.join(aList, delim);
		}
		return ret;
	}

	protected static boolean checkForMissingColumn(final String column, final List<String> existingColumns,
			List<String> newColumns, int maxColumns) {
		boolean isColumnIgnored = false;

		int newAndExistingColumns = existingColumns == null ? 0 : existingColumns.size();

		if (!newColumns.contains(column) && !(existingColumns != null && existingColumns.contains(column))) {
			newAndExistingColumns += newColumns.size();
			if (newAndExistingColumns < maxColumns) {
				newColumns.add(column);
			} else {
				isColumnIgnored = true;
			}
		}
		return !isColumnIgnored;
	}

	/**
	 * Take the root element of a form submission and convert a typeless field that
	 * contains all form submission data as child fields.
	 */
	public static TypelessField convertAsTypeless(Element element) {
		TypelessField typelessRoot = new TypelessField();
		typelessRoot.setName(element.getName());

		traverseFields(typelessRoot, element);

		return typelessRoot;
	}

	public static List<FieldMatch> getMatchingInstances(String datasetField, Collection<String> keySet) {
		List<FieldMatch> ret = new ArrayList<FieldMatch>();
		String base = FieldInfoUtils.asBase(datasetField);
		for (String targetFld : keySet) {
			if (targetFld.startsWith(base)) {
				String dimension = targetFld.substring(base.length());
				if (isValidDimension(dimension)) {
					ret.add(new FieldMatch(targetFld, dimension));
				}
			}
		}
		return ret;
	}

	public static boolean isDataFeedRelevant(final Map<String, String> targetValues, final String uniqueIdField) {
		boolean ret = true;

		if (StringUtils.isBlank(uniqueIdField)) {
			// There is no unique id field. Return true.
			ret = true;
		} else {
			// The data are relevant only if the field holds "1".
			ret = "1".equals(targetValues.get(uniqueIdField));
		}

		return ret;
	}

	private static boolean isValidDimension(String dimension) {
		Matcher m = DIMENSION_REGEX_PATTERN.matcher(dimension);
		return m.matches();
	}

	public static DatasetDef parseDatasetDefinition(InputStream is) throws DatasetException {
		DatasetDefinitionReader reader = new DatasetDefinitionReader();
		return reader.parseDatasetDefinition(is);
	}

	public static String serializeDatasetDefinition(DatasetDef datasetDef) throws DatasetException {
		DatasetDefinitionSerializer serializer = new DatasetDefinitionSerializer();
		return serializer.serializeDatasetDefinition(datasetDef);
	}

	private static void traverseFields(TypelessField parentField, Element element) {
		for (Element child : KmlUtils.getChildElements(element)) {
			TypelessField field = new TypelessField();
			field.setName(child.getName());
			field.setParentField(parentField);
			parentField.getChildren().add(field);
			field.setValue(KmlUtils.getSubmissionValue(child));
			traverseFields(field, child);
		}
	}

	public static Map<String, String> updateDataFeed(Map<String, String> existingFldValues,
			List<DatasetUpdateOrderField> updateOrder) {
		List<FieldMapping> fakeFormInputFieldMappings = new ArrayList<FieldMapping>();
		for (DatasetUpdateOrderField dfield : updateOrder) {
			fakeFormInputFieldMappings.add(new FieldMapping(null, dfield.getFieldId(), dfield.getUpdateLogicAction(),
					dfield.getUpdateLogicOptions()));
		}

		// Fake updateable data feed fields. We
		// expect dataset id to match with field id.
		Map<String, String> newData = new HashMap<String, String>();
		for (DatasetUpdateOrderField dfield : updateOrder) {
			newData.put(dfield.getFieldId(), dfield.getFieldValue());
		}

		return updateDataFeed(existingFldValues, newData, fakeFormInputFieldMappings);
	}

	/**
	 * Use the update logic for a dataset to combine the field values of an existing
	 * dataset instance with the new values. The combined values are stored in and
	 * returned with the new data.
	 */
	public static Map<String, String> updateDataFeed(Map<String, String> existingFldValues, Map<String, String> newData,
			List<FieldMapping> fieldMappings) {

		for (Map.Entry<String, String> existingEntry : existingFldValues.entrySet()) {
			String formField = existingEntry.getKey();
			String newValue = existingEntry.getValue();
			Map<String, String> copyOfExistingValues = Collections.singletonMap(formField, existingEntry.getValue());
			FieldMapping fieldMapping = FieldMapping.getFieldMappingByDatasetField(fieldMappings, formField,
					copyOfExistingValues);
			if (fieldMapping == null) {
				// Field is not part of this data set. Skip field.
				continue;
			}

			String datasetField = FieldInfoUtils.asBase(fieldMapping.getDatasetField());

			switch (fieldMapping.getUpdateLogicAction()) {
			case ADD_TO_NUMERIC_VALUE:
				String existingVal = existingEntry.getValue();
				String newVal = newData.get(datasetField);

				if (!CommonServerUtils.isNumeric(existingVal) || !CommonServerUtils.isNumeric(newVal)) {
					continue;
				}

				DecimalFormat df = new DecimalFormat();
				df.setDecimalSeparatorAlwaysShown(false);

				String decimalSeparator = String.valueOf(df.getDecimalFormatSymbols().getGroupingSeparator());

				newValue = df
						.format(CommonServerUtils.getNumericValue(newVal).doubleValue()
								+ CommonServerUtils.getNumericValue(existingVal).doubleValue())
						.replace(decimalSeparator, "");
				break;
			case CONCATENATE_TO_TEXT:

				existingVal = existingEntry.getValue();
				newVal = newData.get(datasetField);

				// Without a new value the existing value is kept as it is.
				if (newVal != null) {
					// Without options, the new value is appended at the end,
					// separated by '|'.
					Position position = (fieldMapping.getUpdateLogicOptions() != null)
							? fieldMapping.getUpdateLogicOptions().getPosition()
							: Position.END;

					String separator = (fieldMapping.getUpdateLogicOptions() != null)
							? fieldMapping.getUpdateLogicOptions().getSeparator()
							: "|";
					StringBuilder sb = new StringBuilder(StringUtils.defaultIfBlank(existingVal, ""));
					if (Position.BEGINNING.equals(position)) {
						sb.insert(0, newVal + separator);
					} else {
						// Position is END.
						sb.append(separator);
						sb.append(newVal);
					}

					newValue = sb.toString();
				}
				break;

			default:
				continue;
			}

			// Store updated value.
			newData.put(datasetField, newValue);
		}
		return newData;
	}

	public static void validateDatasetDefinitionAgainstTheSchema(InputStream inputStream)
			throws DatasetException, IOException, SAXException {
		DocumentBuilder builder;
		Validator validator;
		try {
			Schema schema;
			try (InputStream xsd = CommonDatasetUtils.class
					.getResourceAsStream("/com/torlatro/commons/datasets/xml/dataset.xsd")) {
				StreamSource src = new StreamSource(xsd);

				SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
				schema = factory.newSchema(src);
			}
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setNamespaceAware(true);
			// Reject DOCTYPE declarations so that no external entities get resolved.
			domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			builder = domFactory.newDocumentBuilder();
			validator = schema.newValidator();
		} catch (Exception e) {
			throw new DatasetException(ErrorCodes.E601, e.getMessage(), e);
		}
		InputSource is = new InputSource(inputStream);
		is.setEncoding("UTF-8");
		Document document = builder.parse(is);
		DOMSource source = new DOMSource(document);
		validator.validate(source);
	}

}
