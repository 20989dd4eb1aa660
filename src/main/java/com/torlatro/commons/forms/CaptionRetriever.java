package com.torlatro.commons.forms;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.IFormElement;
import org.elrovex.core.model.SelectChoice;

/**
 * Base functionality for retrieving the captions belonging to an iForm defintion in a defined language
 */
public interface CaptionRetriever
{

	/**
	 * Retrieve the text to use to display a choice, based on the definition of that choice on the definition of its 
	 * parent question
	 * @param formDef the definition of the parent question
	 * @param choice the definition of the choice
	 * @return the text to use for that choice
	 */
	public String getChoiceText(FormDef formDef, SelectChoice choice);

	/**
	 * Retrieve the text to use to display a group's or question's caption 
	 * @param formDef the definition of the group or question
	 * @return the text to use for the group or question's label
	 */
	public String getQuestionText(FormDef formDef, IFormElement formEl);

}
