package com.torlatro.commons.forms;

import java.util.List;
import java.util.Map;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.instance.AbstractTreeElement;
import org.elrovex.core.model.instance.TreeElement;

/**
 * Retrieves the fields of a form as JRFormField objects, which keep the submission node of each field.
 */
public class FormFieldRetrieverJRImpl extends FormFieldRetrieverBase<JRFormField>
{

	public FormFieldRetrieverJRImpl(FormDef formDef, TreeElement element, boolean fetchGroupNamesForRepeatedFields,
			boolean fetchSimpleGroups)
	{
		super(formDef, element, fetchGroupNamesForRepeatedFields, fetchSimpleGroups);
	}

	@Override
	protected JRFormField createFormField(TreeElement current, AbstractTreeElement parent, String name, int datatype,
			int controlType, String captionText, String constraintText, boolean required, boolean pseudo,
			boolean repeatableField, boolean repeatableAncestor, int repeatDepth, Map<String, String> choiceTexts,
			boolean accessible, boolean publishable, String appearance, boolean preloaded)
	{
		return new JRFormField(current, parent, name, datatype, controlType, captionText, constraintText, required,
				pseudo, repeatableField, repeatableAncestor, repeatDepth, choiceTexts, accessible, publishable,
				appearance, preloaded);
	}

	@Override
	protected JRFormField createFormField(TreeElement current, AbstractTreeElement parent, List<String> names,
			int datatype, int controlType, String captionText, String constraintText, boolean required, boolean pseudo,
			boolean repeatableField, boolean repeatableAncestor, int repeatDepth, Map<String, String> choiceTexts,
			boolean accessible, boolean publishable, String appearance, boolean preloaded)
	{
		return new JRFormField(current, parent, names, datatype, controlType, captionText, constraintText, required,
				pseudo, repeatableField, repeatableAncestor, repeatDepth, choiceTexts, accessible, publishable,
				appearance, preloaded);
	}

}
