package com.torlatro.commons.forms;

import java.util.List;

/**
 * Lists the fields of a form and its submission, in the order of the submission.
 */
public interface FormFieldRetriever<T>
{
	List<T> retrieveFields(boolean includeRepeatableGroups, boolean includeGeopointfield, boolean splitGeopointField);

	List<T> retrieveFields(boolean includeRepeatableGroups, boolean includeGeopointfield, boolean splitGeopointField,
			LanguageSelector languageSelector);
}
