// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.form.api;

import java.util.List;

import org.elrovex.core.model.*;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;

/** A question at a position: its node's answer and state, its texts and its choices. */
public class FormEntryPrompt extends FormEntryCaption {
  public FormEntryPrompt(FormDef form, FormIndex index){super(form, index);}

  public QuestionDef getQuestion(){return (QuestionDef) element;}
  public TreeElement getTreeElement(){return form.getMainInstance().resolveReference(index.getReference());}
  public IAnswerData getAnswerValue(){return getTreeElement().getValue();}

  /** The answer as shown: the labels of chosen choices, else the answer's text; null if none. */
  public String getAnswerText() {
    IAnswerData data = getAnswerValue();
    if (data instanceof SelectOneData) {
      return getSelectItemText((Selection) data.getValue());
    } else if (data instanceof SelectMultiData) {
      StringBuilder sb = new StringBuilder();
      for (Object s : (List<?>) data.getValue()) {
        sb.append(sb.length() > 0 ? ", " : "").append(getSelectItemText((Selection) s));
      }
      return sb.toString();
    }
    return data == null ? null : data.getDisplayText();
  }

  public int getDataType(){return getTreeElement().getDataType();}
  public int getControlType(){return getQuestion().getControlType();}
  public boolean isReadOnly(){return getTreeElement().isReadOnly();}
  public boolean isRequired(){return getTreeElement().isRequired();}

  /** A note opening the form. */
  public boolean isIntroNote(){return getTreeElement().isNote() && form.getChildren().get(0) == element;}

  /** A note closing the form. */
  public boolean isThankYouNote(){return getTreeElement().isNote() && form.getChildren().get(form.getChildren().size() - 1) == element;}

  public String getHelpText(){return text(getQuestion().getHintTextID(), getQuestion().getHintInnerText(), null);}

  /** The form's message for a broken constraint, or null. */
  public String getConstraintText(){return bindText("constraintMsg");}

  /** The form's message for a required question left empty, or null. */
  public String getRequiredText(){return bindText("requiredMsg");}

  private String bindText(String name) {
    String message = getTreeElement().getBindAttributeValue(XFormReader.NS_JR, name);
    boolean itext = message != null && message.startsWith("jr:itext(");
    return itext ? text(message.substring(9, message.length() - 1).replace("'", "").trim(), null, null) : text(null, message, null);
  }

  /** The error of an output in the label or hint that could not be evaluated (read those first), or null. */
  public String getInlineCalculationException(){return errors.isEmpty() ? null : String.join("\n", errors);}

  /** The choices, an itemset's filled in for this position. */
  public List<SelectChoice> getSelectChoices() {
    ItemsetBinding itemset = getQuestion().getDynamicChoices();
    if (itemset == null) {
      return getQuestion().getChoices();
    }
    form.populateDynamicChoices(itemset, index.getReference());
    return itemset.getChoices();
  }

  public String getSelectChoiceText(SelectChoice sc){return text(sc.getTextID(), sc.getLabelInnerText(), null);}
  public String getSpecialFormSelectChoiceText(SelectChoice sc, String textForm){return text(sc.getTextID(), null, textForm);}

  /** The label of the chosen choice, or its value when no choice has it. */
  public String getSelectItemText(Selection sel) {
    for (SelectChoice sc : sel.choice != null ? List.of(sel.choice) : getSelectChoices()) {
      if (sc.getValue().equals(sel.getValue())) {
        return getSelectChoiceText(sc);
      }
    }
    return sel.getValue();
  }
}
