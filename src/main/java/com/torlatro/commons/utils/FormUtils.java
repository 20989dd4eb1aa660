package com.torlatro.commons.utils;

import com.torlatro.commons.forms.FormFieldRetrieverJRImpl;
import com.torlatro.commons.forms.JRFormField;
import com.torlatro.commons.forms.client.FormField;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.IDataReference;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.SubmissionProfile;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.xform.parse.XFormParser;
import org.opendatakit.aggregate.datamodel.FormElementModel;

/**
 * Provides some common static methods for collecting form-related elements from form definition.
 * 
 */
public final class FormUtils
	{
	public static final String COMPLETION_DATE_HEADER = "CompletionDate";
	public static final String FORMDEF_ID_HEADER = "formdef_id";
	public static final String FORMDEF_VERSION_HEADER = "formdef_version";
	public static final String IS_VALIDATED_HEADER = "isValidated";
	public static final String KEY_HEADER = "KEY";
	public static final String PARENT_KEY_HEADER = "PARENT_KEY";
	public static final String REVIEW_COMMENTS_HEADER = "review_comments";
	public static final String REVIEW_CORRECTIONS_HEADER = "review_corrections";
	public static final String REVIEW_QUALITY_HEADER = "review_quality";
	public static final String REVIEW_STATUS_HEADER = "review_status";
	public static final String SET_OF_HEADER = "SET-OF-";
	public static final String SUBMISSION_DATE_HEADER = "SubmissionDate";

	/**
	 * Mirrors the field order of addMetadataFields without review fields. Keep the two in step so
	 * names line up with fields.
	 */
	public static void addMetadataFieldNames(List<String> names)
		{
		names.add(0, SUBMISSION_DATE_HEADER);
		names.add(FORMDEF_VERSION_HEADER);
		names.add(REVIEW_QUALITY_HEADER);
		names.add(KEY_HEADER);
		}

	public static void addMetadataFields(List<FormField> fields)
		{
		addMetadataFields(fields, false);
		}

	/**
	 * Resulting order: SubmissionDate at index 0, the existing fields, formdef_version,
	 * review_quality, then the optional review_comments and review_corrections, and KEY last. The
	 * list must be mutable.
	 */
	public static void addMetadataFields(List<FormField> fields, boolean includeReviewFields)
		{
		FormField submissionDateField = new FormField(SUBMISSION_DATE_HEADER, 6, 1, true);
		FormField keyField = new FormField(KEY_HEADER, 1, 1, true);
		FormField formDefVersionField = new FormField(FORMDEF_VERSION_HEADER, 1, 1, true);
		FormField reviewQualityField = new FormField(REVIEW_QUALITY_HEADER, 1, 1, true);

		fields.add(0, submissionDateField);
		fields.add(formDefVersionField);
		fields.add(reviewQualityField);
		if (includeReviewFields)
			{
			fields.add(new FormField(REVIEW_COMMENTS_HEADER, 1, 1, true));
			fields.add(new FormField(REVIEW_CORRECTIONS_HEADER, 1, 1, true));
			}
		fields.add(keyField);
		}

	public static FormElementModel.ElementType discoverElementType(JRFormField field)
		{
		TreeElement element = field.getCurrent();
		// data type codes of the ElroVex tree element
		switch (element.getDataType())
			{
			case 0:
				return element.isRepeatable() ? FormElementModel.ElementType.REPEAT
						: (element.getNumChildren() == 0 ? FormElementModel.ElementType.STRING : FormElementModel.ElementType.GROUP);
			case 2:
				return FormElementModel.ElementType.INTEGER;
			case 3:
				return FormElementModel.ElementType.DECIMAL;
			case 4:
				return FormElementModel.ElementType.JRDATE;
			case 5:
				return FormElementModel.ElementType.JRTIME;
			case 6:
				return FormElementModel.ElementType.JRDATETIME;
			case 7:
				return FormElementModel.ElementType.SELECT1;
			case 8:
				return FormElementModel.ElementType.SELECTN;
			case 9:
				return FormElementModel.ElementType.BOOLEAN;
			case 10:
				return FormElementModel.ElementType.GEOPOINT;
			case 12:
				return FormElementModel.ElementType.BINARY;
			}
		return FormElementModel.ElementType.STRING;
		}

	/**
	 * Will preserve the order of the original collection.
	 * 
	 * @param selectChoices
	 * @return
	 */
	public static List<SelectChoice> getDistinctSelectChoices(List<SelectChoice> selectChoices)
		{
		// Duplicates are matched by value. A later duplicate replaces the stored choice but keeps
		// the first one's position. Example: [a1, b, a2] gives [a2, b].
		Map<String, SelectChoice> distinctChoices = new LinkedHashMap<String, SelectChoice>();
		for (SelectChoice potentionalDuplicate : selectChoices)
			{
			distinctChoices.put(potentionalDuplicate.getValue(), potentionalDuplicate);
			}
		return new ArrayList<SelectChoice>(distinctChoices.values());
		}

	/**
	 * @param formDef
	 * @param elementType
	 *            may be {@code null}, in which case an empty set is returned
	 * @return set may be empty, but never null
	 */
	public static Set<String> getFieldNames(FormDef formDef, FormElementModel.ElementType elementType)
		{
		if (elementType == null)
			{
			return Collections.emptySet();
			}
		// Fields are collected under the element the submission profile points to, or under the
		// instance root when that reference does not resolve.
		TreeElement dataRoot = formDef.getInstance().getRoot();
		SubmissionProfile sp = formDef.getSubmissionProfile();
		if (sp != null && sp.getRef() != null)
			{
			IDataReference ref = sp.getRef();

			TreeElement dataElement = formDef.getInstance().resolveReference(ref);

			if (dataElement != null)
				{
				// don't replace if no node found
				dataRoot = dataElement;
				}
			}

		// Short names only, so fields with the same short name in different groups count once.
		Set<String> fieldNames = new HashSet<String>();
		FormFieldRetrieverJRImpl fieldRetriever = new FormFieldRetrieverJRImpl(formDef, dataRoot, true, true);
		List<JRFormField> fields = fieldRetriever.retrieveFields(true, true, false);

		Iterator<JRFormField> fieldIterator = fields.iterator();
		while (fieldIterator.hasNext())
			{
			JRFormField field = fieldIterator.next();
			if (elementType.equals(discoverElementType(field)))
				{
				fieldNames.add(field.shortName());
				}
			}
		return fieldNames;
		}

	/**
	 * Produces string with only alphanumeric characters out of a choice value which can be directly used as part of csv header-columns. Ensures simple/underscore separation.
	 * 
	 * @param fieldValue
	 * @return
	 */
	public static String getSafeChoiceValueForCsvHeader(String fieldValue)
		{
		// Each character outside ASCII letters and digits becomes one underscore. Example:
		// "oui/non" gives "oui_non", and "a--b" gives "a__b".
		return fieldValue.replaceAll("[^a-zA-Z0-9]", "_");
		}

	/**
	 * @param formContent
	 * @return
	 * @throws IOException
	 */
	public static FormDef parse(String formContent) throws IOException
		{
		StringReader reader = new StringReader(formContent);
		XFormParser parser = new XFormParser(reader);
		return parser.parse();
		}

	/**
	 * Translates the XML constraint expressions of the fields to XLS form, replacing absolute field paths with {@code ${name}} placeholders.
	 * 
	 * @param topLevelFormName
	 *            the form name of the first level of the form structure
	 * @param fields
	 */
	public static void translateXMLConstraintsToXLSConstraints(String topLevelFormName, List<FormField> fields)
		{
		// Constraints are rewritten in place on the given FormField objects.
		Iterator<FormField> iterator = fields.iterator();

		while (iterator.hasNext())
			{
			FormField field = iterator.next();
			String constraint = field.getConstraint();

			String translatedConstraint = translateXMLExpressionToXLS(topLevelFormName, constraint);

			field.setConstraint(translatedConstraint);
			}
		}

	/**
	 * @param topLevelFormName
	 *            the form name of the first level of the form structure
	 * @param constraint
	 * @return
	 */
	protected static String translateXMLExpressionToXLS(String topLevelFormName, String constraint)
		{
		// Only whitespace-separated tokens that start with "/"+topLevelFormName are replaced,
		// using the text after their last "/". Example: with "survey", "/survey/grp/age > 5" gives
		// "${age} > 5". A token such as "(/survey/age" is left unchanged.
		String[] partsSplit = constraint.split("\\s+");

		String result = constraint;
		// in lieu of more sophisticated expression parser, will try to simply replace all placeholders (if any)
		for (String part : partsSplit)
			{
			String prefix = "/" + topLevelFormName;
			if (part.startsWith(prefix))
				{
				int nameStart = part.lastIndexOf("/");
				String placeholderName = part.substring(nameStart + 1);
				String replacement = "${" + placeholderName + "}";
				result = result.replaceAll("(?<!\\S)" + Pattern.quote(part) + "(?!\\S)", Matcher.quoteReplacement(replacement));
				}
			}
		return result;
		}
	}
