/*
 * Rejects any field whose getName matches one of the given names, ignoring case. The base class
 * applies this test in count and filter.
 */
package com.torlatro.commons.forms.filter;

import com.torlatro.commons.forms.client.FormField;

/**
 * This filter implementation excludes the passed formfield names for the <b>count</b> and <b>filter</b> operations.
 *
 */
public class FormFieldFilterExcludeImpl extends BaseFormFieldFilter implements FormFieldFilter {

	private final String[] namesToExclude;
	public FormFieldFilterExcludeImpl(String ... namesToExclude) {
		this.namesToExclude = namesToExclude;
	}
	
	public String[] getNamesToExclude() {
		return namesToExclude;
	}

	/* (non-Javadoc)
	 * @see com.torlatro.commons.forms.filter.FormFieldFilter#isFormFieldAccepted(com.torlatro.commons.forms.client.FormField)
	 */
	@Override
	public <T extends FormField> boolean isFormFieldAccepted(T field) {
		boolean excludeCurrentField = false;
		// getName returns the short name for repeated or repeat group fields and the long
		// hyphen-joined name otherwise. Exclusion names must match whichever of those forms
		// applies.
		String fieldName = field.getName();
		for(String nameToExclude: getNamesToExclude()){
			excludeCurrentField |= fieldName.equalsIgnoreCase(nameToExclude);
			if(excludeCurrentField){
				break;
			}
		}
		return !excludeCurrentField;
	}

}
