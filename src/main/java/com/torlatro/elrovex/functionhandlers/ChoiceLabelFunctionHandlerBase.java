package com.torlatro.elrovex.functionhandlers;

import java.util.List;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.ItemsetBinding;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.TreeReference;

/**
 * This is the base class for custom implementations of the XPath <i>choice-label</i> function.
 * <br/><br/>
 * The constructor takes in a reference to the Form Definition that contains the whole data. The {@link
 * #retrieveChoiceLabel(String, TreeReference, EvaluationContext)} method retrieves the label of a given choice based on
 * the choice's value and other details.
 * 
 */
public abstract class ChoiceLabelFunctionHandlerBase {
  private final FormDef formDef;

  public ChoiceLabelFunctionHandlerBase(FormDef formDef) {
    this.formDef = formDef;
  }

  /**
   * Retrieves the label shown in runtime for the selected choice, and returns it.
   * 
   * @param selectedValue The selected value of the select question.
   * @param selectRef The actual reference of the select question.
   * @param evaluationContext The evaluation context.
   * @return The label shown in runtime for the selected choice. Empty string if no choice is selected, or if no choice
   *         list is found for the select question (i.e., select question invalid).
   */
  protected String retrieveChoiceLabel(String selectedValue, TreeReference selectRef, EvaluationContext evaluationContext) {
    // Only select-one and select-multi questions are searched. Any other question, or an unknown
    // reference, falls through to the empty string at the end.
    QuestionDef selectQ = FormDef.findQuestionByRef(selectRef, formDef);
    if (selectQ != null && (selectQ.getControlType() == Constants.CONTROL_SELECT_ONE || selectQ.getControlType() == Constants.CONTROL_SELECT_MULTI)) {
      ItemsetBinding itemSet = selectQ.getDynamicChoices();
      List<SelectChoice> choiceList = null;
      // Dynamic itemsets must be populated for this specific reference before their choices can be
      // read. Static choices come straight from the question.
      if (itemSet != null) {
        if (selectRef.isAmbiguous()) {
          // the reference lacks full context; contextualize it against the
          // evaluation context before populating the choices.
          selectRef = selectRef.contextualize(evaluationContext.getContextRef());
        }
        // Fills the itemset's choices in place, so the next line reads the result computed for
        // selectRef.
        formDef.populateDynamicChoices(itemSet, selectRef);
        choiceList = itemSet.getChoices();
      } else {
        choiceList = selectQ.getChoices();
      }
      if (choiceList != null) {
        for (SelectChoice sc : choiceList) {
          // The first exact, case-sensitive match wins. A select-multi answer is compared as one
          // whole string.
          if (sc.getValue().equals(selectedValue)) {
            String choiceText;
            String choiceTextID = sc.getTextID();
            // A localized text is used when the choice has a text ID; otherwise the inline label
            // is used.
            if (choiceTextID != null) {
              choiceText = formDef.getLocalizer().getText(choiceTextID);
            } else {
              choiceText = sc.getLabelInnerText();
            }
            // Placeholders in the label are filled relative to selectRef.
            return formDef.fillTemplateString(choiceText, selectRef, null);
          }
        }
      }
    }
    return "";
  }

}
