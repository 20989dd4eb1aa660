package com.torlatro.commons.forms;

import java.util.List;

/**
 * Lists the fields of a form and its submission.
 *
 * @param <T> The type of the object that a field is mapped to
 */
public interface FormFieldRetriever<T>
{

	public List<T> retrieveFields(boolean includeRepeatableGroups, boolean includeGeopointfield, boolean splitGeopointField);

	public List<T> retrieveFields(boolean includeRepeatableGroups, boolean includeGeopointfield, boolean splitGeopointField,
			LanguageSelector languageSelector);

}
