package com.torlatro.commons.forms;

import org.elrovex.core.model.FormDef;

/**
 * Chooses the language in which a form's captions are read.
 */
public interface LanguageSelector
{
	String selectLanguage(FormDef formDef);
}
