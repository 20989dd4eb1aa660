package com.torlatro.collect.common.external;

import java.util.ArrayList;
import java.util.List;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;

/**
 * Reads back the raw answer of a select whose external choice was not found: each
 * space-separated value becomes a selection of the question's choice with that value, or of the
 * bare value when the form has no such choice.
 */
public class ExternalAnswerResolver {

    public IAnswerData resolveAnswer(String rawValue, TreeElement node, FormDef formDef) {
        QuestionDef question = FormDef.findQuestionByRef(node.getRef(), formDef);
        int dataType = node.getDataType();
        if (question == null || (dataType != Constants.DATATYPE_CHOICE && dataType != Constants.DATATYPE_CHOICE_LIST)) {
            return new StringData(rawValue);
        }
        List<SelectChoice> choices = formDef.getChoicesByDefinition(question);
        List<Selection> selections = new ArrayList<>();
        for (String value : rawValue.trim().split("\\s+")) {
            Selection selection = new Selection(value);
            for (SelectChoice choice : choices) {
                if (value.equals(choice.getValue())) {
                    selection = choice.selection();
                    break;
                }
            }
            selections.add(selection);
        }
        return dataType == Constants.DATATYPE_CHOICE ? new SelectOneData(selections.get(0)) : new SelectMultiData(selections);
    }
}
