/*
 * Gives filters a shared count and filter that both rely on the subclass's isFormFieldAccepted, so
 * a subclass only has to decide acceptance for a single field.
 */
package com.torlatro.commons.forms.filter;

import com.torlatro.commons.forms.client.FormField;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFormFieldFilter implements FormFieldFilter {
	
	/* (non-Javadoc)
	 * @see com.torlatro.commons.forms.filter.FormFieldFilter#count(java.util.List)
	 */

	@Override
	public <T extends FormField> int count(List<T> fields) {
		int totalFiltered = 0;
		
		for(T currField: fields){
			totalFiltered += (isFormFieldAccepted(currField) ? 1 : 0);
		}
		
		return totalFiltered;
	}
	
	/* (non-Javadoc)
	 * @see com.torlatro.commons.forms.filter.FormFieldFilter#filter(java.util.List)
	 */

	@Override
	public <T extends FormField> List<T> filter(List<T> fields) {
		// A new list collects the accepted fields in input order, and the input list is left
		// unchanged.
		List<T> filteredList = new ArrayList<T>();
		
		for(T currField: fields){
			if (isFormFieldAccepted(currField)){
				filteredList.add(currField);
			}
		}
		
		return filteredList;
	}

}
