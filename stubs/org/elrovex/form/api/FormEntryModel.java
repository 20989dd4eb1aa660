// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.form.api;

import org.elrovex.core.model.*;
import org.elrovex.core.model.instance.TreeElement;

/** A form being filled in and the current position in it. */
public class FormEntryModel {
  private final FormDef form;
  private FormIndex index = FormIndex.createBeginningOfFormIndex();

  public FormEntryModel(FormDef form){this.form = form;}
  public FormDef getForm(){return form;}
  public FormIndex getFormIndex(){return index;}
  public void setQuestionIndex(FormIndex index){this.index = index;}
  public int getEvent(){return getEvent(index);}

  /** What is at the index: a question, a group, a repeat instance, or where a new repeat instance may go. */
  public int getEvent(FormIndex index) {
    if (!index.isInForm()) {
      return index.isBeginningOfFormIndex() ? FormEntryController.EVENT_BEGINNING_OF_FORM : FormEntryController.EVENT_END_OF_FORM;
    }
    IFormElement element = form.getChild(index);
    if (element instanceof QuestionDef) {
      return FormEntryController.EVENT_QUESTION;
    } else if (!((GroupDef) element).getRepeat()) {
      return FormEntryController.EVENT_GROUP;
    }
    return node(index) != null ? FormEntryController.EVENT_REPEAT : FormEntryController.EVENT_PROMPT_NEW_REPEAT;
  }

  public FormEntryPrompt getQuestionPrompt(){return getQuestionPrompt(index);}
  public FormEntryPrompt getQuestionPrompt(FormIndex index){return new FormEntryPrompt(form, index);}
  public FormEntryCaption getCaptionPrompt(){return getCaptionPrompt(index);}
  public FormEntryCaption getCaptionPrompt(FormIndex index){return new FormEntryCaption(form, index);}

  /** Whether the node at the index (for a new repeat instance, its parent) exists and is relevant. */
  public boolean isIndexRelevant(FormIndex index) {
    TreeElement node = getEvent(index) == FormEntryController.EVENT_PROMPT_NEW_REPEAT
        ? form.getMainInstance().resolveReference(index.getReference().getParentRef()) : node(index);
    return node != null && node.isRelevant();
  }

  private TreeElement node(FormIndex index){return form.getMainInstance().resolveReference(index.getReference());}
}
