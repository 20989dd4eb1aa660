package com.torlatro.commons.forms;

import org.elrovex.core.model.FormDef;

/**
 * Chooses the language in which the captions of a form are read.
 */
public interface LanguageSelector
{

	public String selectLanguage(FormDef formDef);

}
