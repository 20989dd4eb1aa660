/*
 * Contract for selecting form fields: a per-field acceptance test, plus counting and filtering a
 * list with that test.
 */
package com.torlatro.commons.forms.filter;

import com.torlatro.commons.forms.client.FormField;

import java.util.List;

public interface FormFieldFilter {
	public abstract <T extends FormField> int count(List<T> fields);
	public abstract <T extends FormField> List<T> filter(List<T> fields);
	public abstract <T extends FormField> boolean isFormFieldAccepted(T field);
}
