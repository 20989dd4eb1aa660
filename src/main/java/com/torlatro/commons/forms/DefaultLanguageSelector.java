package com.torlatro.commons.forms;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.services.locale.Localizer;

/**
 * Default language-selector.
 */
public class DefaultLanguageSelector implements LanguageSelector
{
	/**
	 * Select the language to use the captions of the definition of a form in.
	 * Currently uses the default language only. If no default language exists on the form, use the first available 
	 * language instead
	 * @param formDef The definition of the form
	 * @return The language that can be used as the current locale, or <code>null</code> if no languages are defined for this form.
	 */
	@Override
	public String selectLanguage(FormDef formDef)
	{
		Localizer localizer = formDef.getLocalizer();
		if (localizer != null)
		{
			// A declared default locale always wins over the available list.
			String defaultLocale = localizer.getDefaultLocale();
			if (defaultLocale != null)
				return defaultLocale;

			// Otherwise the first entry, in the localizer's order, is used.
			String[] availableLocales = localizer.getAvailableLocales();
			if (availableLocales != null && availableLocales.length > 0)
			{
				return availableLocales[0];
			}
		}
		// Null when there is no localizer or no locale. The caller then leaves the current locale
		// untouched.
		return null;
	}
}
