package com.torlatro.commons.forms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.IFormElement;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.instance.AbstractTreeElement;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.xpath.XPathConditional;

/**
 * Base functionality for retrieving the fields of a form, based on the form design and a submission against that 
 * form
 * 
 * @param <T> The type of the object that a field should be mapped to
 */
public abstract class FormFieldRetrieverBase<T> implements FormFieldRetriever<T>
{

	/**
	 * Not final: it is created lazily by getCaptionRetriever or replaced through
	 * setCaptionRetriever.
	 */
	private CaptionRetriever captionRetriever;

	private final FormDef formDef;
	private final TreeElement submissionElement;
	private final boolean fetchGroupNamesForRepeatedFields;
	private final boolean fetchSimpleGroups;

	/**
	 * Create a form field retriever based on a form definition and a related submission.
	 * @param formDef the definition of the form to use for a submission 
	 * @param element the submission to retrieve the fields from
	 */
	public FormFieldRetrieverBase(FormDef formDef, TreeElement element)
	{
		// By default names inside repeats restart at the repeat group, and non-repeating groups
		// are not emitted.
		this(formDef, element, false, false);
	}

	/**
	 * Create a form field retriever based on a form definition, a related submission. In addition, 
	 * determine the processing to apply to the output fields 
	 * @param formDef the definition of the form to use for a submission 
	 * @param element the submission to retrieve the fields from
	 * @param fetchGroupNamesForRepeatedFields whether the names of fields inside repeated groups should include the
	 * names of the enclosing groups
	 * @param fetchSimpleGroups whether all groups should be included in the field output or only repeating ones
	 */
	public FormFieldRetrieverBase(FormDef formDef, TreeElement element, boolean fetchGroupNamesForRepeatedFields,
			boolean fetchSimpleGroups)
	{
		this.formDef = formDef;
		this.submissionElement = element;
		this.fetchGroupNamesForRepeatedFields = fetchGroupNamesForRepeatedFields;
		this.fetchSimpleGroups = fetchSimpleGroups;
	}

	/**
	 * Recursively iterate over the submission to add all known data to the output list. In addition, add extra data to
	 * the output for geopoints or repeated groups, when configured that way
	 * @param root the root of the submission
	 * @param parentRepeatedGroup the element at which the names of the fields start
	 * @param current the currently examined node
	 * @param output the list of data to document the submission with. New entries are added
	 * @param captionsFromInstance captions of the fields in the form, by binding
	 * @param appearancesFromInstance appearances of the fields in the form, by binding
	 * @param choices extra data on the choices for choice fields of the form
	 * @param controlTypes control types of the questions in the form, by binding
	 * @param includeRepeatingGroup indicate whether repeated groups and their contents should be fetched
	 * @param includeRegularGeopoint indicate whether geopoint fields should be added whole
	 * @param splitGeopointFields indicating whether geopoint fields should be split into their components
	 */
	private void addTreeElement(TreeElement root, TreeElement parentRepeatedGroup, TreeElement current,
			List<T> output, Map<String, String> captionsFromInstance, Map<String, String> appearancesFromInstance,
			Map<String, Map<String, String>> choices, Map<String, Integer> controlTypes, boolean includeRepeatingGroup,
			boolean includeRegularGeopoint, boolean splitGeopointFields)
	{
		// Only the first of a run of adjacent same-named siblings, such as repeat instances, is
		// processed. A same-named sibling that is not adjacent is processed again.
		TreeElement lastChild = null;
		for (int i = 0; i < current.getNumChildren(); i++)
		{
			TreeElement child = current.getChildAt(i);
			if (lastChild != null)
			{
				if (lastChild.getName().equals(child.getName()))
				{
					lastChild = child;
					continue;
				}
			}
			lastChild = child;
			// Absolute path such as "/data/grp/q". It is the key into maps filled by
			// addInfoToMaps; a miss leaves caption, appearance and choices null.
			String bindId = getBinding(child);
			String caption = captionsFromInstance.get(bindId);
			String appearance = appearancesFromInstance.get(bindId);
			Map<String, String> choiceTexts = choices.get(bindId);

			// Empty string when there is no constraint. A constraint must be an XPathConditional
			// or the cast fails.
			String constraint = child.getConstraint() == null ? "" : ((XPathConditional) child.getConstraint().constraint).xpath;

			boolean pseudo = child.isNote();
			boolean preloaded = child.getPreloadHandler() != null;

			boolean repeatableField = child.isRepeatable();
			boolean repeated = repeatableField;
			// the depth counts the element itself when it repeats
			int repeatDepth = repeatableField ? 1 : 0;
			boolean repeatGroupAncestor = false;

			// Counts every repeatable ancestor up to the top. A repeat inside another repeat gets
			// depth 2: one for itself, one for the ancestor.
			AbstractTreeElement ancestor = child.getParent();
			while (ancestor != null)
			{
				if (ancestor.isRepeatable())
				{
					repeatDepth++;
					repeatGroupAncestor = true;
				}
				ancestor = ancestor.getParent();
			}
			boolean required = false;
			if (child.isRequired())
				required = true;

			int datatype = child.getDataType();

			// Stays -1 for bindings without a question entry, such as groups.
			int controlType = -1;
			if (controlTypes.containsKey(bindId))
				controlType = controlTypes.get(bindId);

			boolean publishable = child.isPublishable();

			AbstractTreeElement parent = child.getParent();

			switch (datatype)
			{
				// groups and elements without a datatype
				case 0:
					// A repeat group and its whole subtree are skipped unless
					// includeRepeatingGroup is set.
					if (child.isRepeatable())
					{
						if (includeRepeatingGroup)
						{
							output.add(createFormField(child, parent, getAllNames(child, parentRepeatedGroup), datatype,
									controlType, caption, constraint, required, pseudo, repeated, repeatGroupAncestor,
									repeatDepth, choiceTexts, true, publishable, appearance, preloaded));
							// Decides where child names start. For /data/rep/q with the flag off,
							// q is named ["q"]. With the flag on and the submission root kept, it
							// is named ["rep","q"].
							TreeElement repeatGroupName = this.fetchGroupNamesForRepeatedFields ? parentRepeatedGroup
									: child;
							addTreeElement(root, repeatGroupName, child, output, captionsFromInstance,
									appearancesFromInstance, choices, controlTypes, includeRepeatingGroup,
									includeRegularGeopoint, splitGeopointFields);
						}
					}
					else if (child.getNumChildren() == 0 && child != root)
					{
						// A typeless element without children is reported as a leaf field.
						output.add(createFormField(child, parent, getAllNames(child, parentRepeatedGroup), datatype,
								controlType, caption, constraint, required, pseudo, repeated, repeatGroupAncestor,
								repeatDepth, choiceTexts, true, publishable, appearance, preloaded));
					}
					else
					{
						// A non-repeating group is emitted only when fetchSimpleGroups is set, but
						// it is always descended. Its name stays in its children's names.
						if (fetchSimpleGroups)
							output.add(createFormField(child, parent, getAllNames(child, parentRepeatedGroup), datatype,
									controlType, caption, constraint, required, pseudo, repeated, repeatGroupAncestor,
									repeatDepth, choiceTexts, true, publishable, appearance, preloaded));

						addTreeElement(root, parentRepeatedGroup, child, output, captionsFromInstance,
								appearancesFromInstance, choices, controlTypes, includeRepeatingGroup,
								includeRegularGeopoint, splitGeopointFields);
					}
					// Skips the generic add at the end of the loop, which would duplicate the
					// entry.
					continue;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 11:
				case 12:
					// For these types the bind's own appearance attribute is used only when the
					// form gave none.
					if (StringUtils.isBlank(appearance))
					{
						TreeElement appearanceAttr = child.getBindAttribute(null, "appearance");
						appearance = appearanceAttr != null ? appearanceAttr.getValue().getDisplayText() : null;
					}
					// Falls through to the generic add below. Types not listed are added there
					// too, without the appearance fallback.
					break;
				// geopoint
				case 10:
					// Geopoint output depends on two independent flags: both set gives five
					// entries, neither gives none.
					List<String> names = getAllNames(child, parentRepeatedGroup);
					if (includeRegularGeopoint)
					{
						// The whole geopoint is passed as not accessible, unlike its split
						// components.
						output.add(createFormField(child, parent, names, datatype, controlType, caption, constraint,
								required, pseudo, repeated, repeatGroupAncestor, repeatDepth, choiceTexts, false,
								publishable, appearance, preloaded));
					}
					if (splitGeopointFields)
					{
						// Only the last name part gets the suffix: ["grp","loc"] becomes
						// ["grp","loc-Latitude"].
						output.add(createFormField(child, parent, addSuffixToLastName(names, "-Latitude"), datatype,
								controlType, caption + " (latitude)", constraint, required, pseudo, repeated,
								repeatGroupAncestor, repeatDepth, choiceTexts, true, publishable, appearance,
								preloaded));
						output.add(createFormField(child, parent, addSuffixToLastName(names, "-Longitude"), datatype,
								controlType, caption + " (longitude)", constraint, required, pseudo, repeated,
								repeatGroupAncestor, repeatDepth, choiceTexts, true, publishable, appearance,
								preloaded));
						output.add(createFormField(child, parent, addSuffixToLastName(names, "-Altitude"), datatype,
								controlType, caption + " (altitude)", constraint, required, pseudo, repeated,
								repeatGroupAncestor, repeatDepth, choiceTexts, true, publishable, appearance,
								preloaded));
						output.add(createFormField(child, parent, addSuffixToLastName(names, "-Accuracy"), datatype,
								controlType, caption + " (accuracy)", constraint, required, pseudo, repeated,
								repeatGroupAncestor, repeatDepth, choiceTexts, true, publishable, appearance,
								preloaded));
					}
					continue;
				default:
					break;
			}

			output.add(createFormField(child, parent, getAllNames(child, parentRepeatedGroup), datatype, controlType,
					caption, constraint, required, pseudo, repeated, repeatGroupAncestor, repeatDepth, choiceTexts,
					true, publishable, appearance, preloaded));
		}
	}

	/**
	 * Translate a tree-element into an XPath
	 * @param current the tree element
	 * @return the XPath that describes the given element
	 */
	private String getBinding(AbstractTreeElement current)
	{
		// Walks upward until a missing parent or an unnamed element, so an unnamed top node adds
		// nothing to the path.
		List<String> names = new ArrayList<String>();
		AbstractTreeElement currentElement = current;
		while ((currentElement != null) && (currentElement.getName() != null))
		{
			names.add(currentElement.getName());
			currentElement = currentElement.getParent();
		}
		StringBuilder result = new StringBuilder();
		Collections.reverse(names);
		for (String curName : names)
		{
			result.append("/");
			result.append(curName);
		}
		return result.toString();
	}

	/**
	 * While iterating over the model of an iForm, add captions or choices texts to the lists of extra information for 
	 * fields. Recursively descend into groups. 
	 * @param formDef The definition of the form
	 * @param children the list of child elements to iterate over
	 * @param captionMap the map used to link field-names to captions
	 * @param appearanceMap the map used to link field-names to appearances
	 * @param choiceMap the map used to link field names and their choices
	 * @param controlTypeMap the map used to link field-names to control types
	 */
	protected void addInfoToMaps(FormDef formDef, List<IFormElement> children, Map<String, String> captionMap,
			Map<String, String> appearanceMap, Map<String, Map<String, String>> choiceMap,
			Map<String, Integer> controlTypeMap)
	{
		for (IFormElement formEl : children)
		{
			// Keys are reference.toString(); they must have the same format as getBinding for
			// addTreeElement's lookups to hit.
			TreeReference reference = (TreeReference) formEl.getBind().getReference();
			if (QuestionDef.class.isAssignableFrom(formEl.getClass()))
			{
				QuestionDef questionFormEl = (QuestionDef) formEl;

				controlTypeMap.put(reference.toString(), Integer.valueOf(questionFormEl.getControlType()));
				captionMap.put(reference.toString(), getCaptionRetriever().getQuestionText(formDef, questionFormEl));
				appearanceMap.put(reference.toString(), questionFormEl.getAppearanceAttr());
				// select-one and select-multiple controls
				if ((questionFormEl.getControlType() == 2)
						|| (questionFormEl.getControlType() == 3))
				{
					// Keeps choices in definition order. A repeated choice value keeps its first
					// position but takes the last text.
					Map<String, String> currentChoices = new LinkedHashMap<>();
					for (SelectChoice selectChoice : formDef.getChoicesByDefinition(questionFormEl))
					{
						currentChoices.put(selectChoice.getValue(),
								getCaptionRetriever().getChoiceText(formDef, selectChoice));
					}
					choiceMap.put(reference.toString(), currentChoices);
				}
			}
			else
			{
				// Elements that are neither questions nor groups are neither recorded nor
				// descended into.
				if (GroupDef.class.isAssignableFrom(formEl.getClass()))
				{
					GroupDef groupFormEl = (GroupDef) formEl;
					// Group captions are stored only where addTreeElement can emit the group;
					// children are always visited.
					if ((groupFormEl.getRepeat()) || (this.fetchSimpleGroups))
					{
						captionMap.put(reference.toString(),
								getCaptionRetriever().getQuestionText(formDef, groupFormEl));
						appearanceMap.put(reference.toString(), groupFormEl.getAppearanceAttr());
					}
					addInfoToMaps(formDef, groupFormEl.getChildren(), captionMap, appearanceMap, choiceMap,
							controlTypeMap);
				}
			}
		}
	}

	/**
	 * Create a new form field from the given information
	 * @param parent the parent node in the submission. Maybe <code>null</code>
	 * @param name the name of the field
	 * @param datatype the datatype of values the field can contain
	 * @param captionText the text to use to display the field to end users
	 * @param constraintText the constraint on values for this field
	 * @param required is filling this field mandatory
	 * @param pseudo does this field appear visibly on a form
	 * @param repeatableField does this field occur multiple times in the submission
	 * @param repeatableAncestor has this field a repeatable other field in its ancestor list
	 * @param repeatDepth how many repeat groups among the list of ancestors is this field nested
	 * @param choiceTexts if this is a choice-field, what are the valid choices and their corresponding displayed texts
	 * @return a new field that documents a field in a form with its properties
	 */
	protected abstract T createFormField(TreeElement current, AbstractTreeElement parent, String name,
			int datatype, int controlType, String captionText, String constraintText, boolean required, boolean pseudo,
			boolean repeatableField, boolean repeatableAncestor, int repeatDepth, Map<String, String> choiceTexts,
			boolean accessible, boolean publishable, String appearance, boolean preloaded);

	/**
	 * Create a new form field from the given information
	 * @param parent the parent node in the submission. Maybe <code>null</code>
	 * @param names the list of names forming the full-name of the field
	 * @param datatype the datatype of values the field can contain
	 * @param captionText the text to use to display the field to end users
	 * @param constraintText the constraint on values for this field
	 * @param required is filling this field mandatory
	 * @param pseudo does this field appear visibly on a form
	 * @param repeatableField does this field occur multiple times in the submission
	 * @param repeatableAncestor has this field a repeatable other field in its ancestor list
	 * @param repeatDepth how many repeat groups among the list of ancestors is this field nested
	 * @param choiceTexts if this is a choice-field, what are the valid choices and their corresponding displayed texts
	 * @return a new field that documents a field in a form with its properties
	 */
	protected abstract T createFormField(TreeElement current, AbstractTreeElement parent, List<String> names,
			int datatype, int controlType, String captionText, String constraintText, boolean required, boolean pseudo,
			boolean repeatableField, boolean repeatableAncestor, int repeatDepth, Map<String, String> choiceTexts,
			boolean accessible, boolean publishable, String appearance, boolean preloaded);

	/**
	 * Add a given suffix to the name of the last element in a list of names forming a full-name
	 * @param naming the full-name prior to alteration
	 * @param addSuffix the suffix to add to the list
	 * @return a altered copy of the names, with the suffix appended to the last element
	 */
	protected List<String> addSuffixToLastName(List<String> naming, String addSuffix)
	{
		// Works on a copy, so the shared names list stays intact across the four geopoint
		// suffixes. An empty list gives index -1 and set throws.
		List<String> nameList1 = new ArrayList<>(naming);
		int idx = nameList1.size() - 1;
		nameList1.set(idx, (nameList1.get(idx) + addSuffix));
		return nameList1;
	}

	/**
	 * Return the list of names forming the full-name of this element
	 * @param allChildren The element to extract the name from
	 * @param root the root at which the name should stop
	 * @return the full-name of the field expressed as an array of names
	 */
	protected List<String> getAllNames(AbstractTreeElement allChildren, TreeElement root)
	{
		// The root itself is excluded; a null root walks to the top. For /data/grp/q with root
		// data the result is ["grp","q"].
		List<String> names = new ArrayList<String>();
		AbstractTreeElement currentElement = allChildren;
		while ((currentElement != null) && (currentElement != root))
		{
			names.add(currentElement.getName());
			currentElement = currentElement.getParent();
		}
		Collections.reverse(names);
		return names;
	}

	/**
	 * Obtain the caption-retriever used in this form-field-retriever. If none has been associated yet, create a default caption retriever for this
	 * retriever
	 * @return  the current caption retriever in use
	 */
	public CaptionRetriever getCaptionRetriever()
	{
		if (captionRetriever == null)
			captionRetriever = new CaptionRetrieverImpl();
		return captionRetriever;
	}

	/**
	 * Get the full-name of a given element as a single string
	 * @param current the field to get the full name for
	 * @param repeatGroupName the top-level groupname when relevant. Maybe be <code>null</code>
	 * @return the full name of the field, with each component separated by a dash (-) sign
	 */
	protected String getFullName(TreeElement current, TreeElement repeatGroupName)
	{
		// Names are joined by dashes: ["rep","q"] becomes "rep-q"; an empty list gives "".
		List<String> names = getAllNames(current, repeatGroupName);
		StringBuilder fullName = new StringBuilder();
		boolean notFirst = false;
		for (String s : names)
		{
			if (notFirst)
				fullName.append("-");
			fullName.append(s);
			notFirst = true;
		}
		return fullName.toString();
	}

	/**
	 * For a given form and submission, retrieve the list of fields with their properties as list of field instances.
	 * @param includeRepeatableGroups whether repeat groups should be included in the list of fields or not
	 * @param includeGeopointfield whether geopoint fields should be included or not
	 * @param splitGeopointField whether geopoint fields should be split into their components or kept whole
	 * @return the list of fields contained in the form and submission
	 */
	@Override
	public List<T> retrieveFields(boolean includeRepeatableGroups, boolean includeGeopointfield,
			boolean splitGeopointField)
	{
		// A null selector means the default language selector is used.
		return retrieveFields(includeRepeatableGroups, includeGeopointfield, splitGeopointField, null);
	}

	@Override
	public List<T> retrieveFields(boolean includeRepeatableGroups, boolean includeGeopointfield,
			boolean splitGeopointField, LanguageSelector languageSelector)
	{
		List<T> fields = new ArrayList<>();
		Map<String, Integer> controlTypeValues = new LinkedHashMap<>();
		Map<String, String> captionValues = new LinkedHashMap<>();
		Map<String, String> appearanceValues = new LinkedHashMap<>();
		Map<String, Map<String, String>> choiceValues = new LinkedHashMap<>();

		LanguageSelector useLanguageSelector = (languageSelector == null ? new DefaultLanguageSelector()
				: languageSelector);
		String selectedLanguage = useLanguageSelector.selectLanguage(formDef);

		// The locale must be set before addInfoToMaps, because caption lookup reads the
		// localizer's current locale. This changes the shared form definition's locale.
		if (selectedLanguage != null)
			formDef.getLocalizer().setLocale(selectedLanguage);
		addInfoToMaps(formDef, formDef.getChildren(), captionValues, appearanceValues, choiceValues, controlTypeValues);
		// The submission root serves as root, name root and start node, so its own name never
		// appears in field names.
		addTreeElement(this.submissionElement, this.submissionElement, this.submissionElement, fields, captionValues,
				appearanceValues, choiceValues, controlTypeValues, includeRepeatableGroups, includeGeopointfield,
				splitGeopointField);

		return fields;
	}

	/**
	 * Assign a caption retriever to use for this form field retriever
	 * @param captionRetriever the caption retriever to use
	 */
	public void setCaptionRetriever(CaptionRetriever captionRetriever)
	{
		this.captionRetriever = captionRetriever;
	}
}
