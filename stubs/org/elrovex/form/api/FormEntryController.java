// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.form.api;

import org.elrovex.core.model.*;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;

/**
 * Moves through a form being filled in, event by event (every relevant question, group, repeat
 * instance, and the place for a new repeat instance), and stores answers, checking them when asked.
 */
public class FormEntryController {
  public static final int ANSWER_OK = 0;
  public static final int ANSWER_REQUIRED_BUT_EMPTY = 1;
  public static final int ANSWER_CONSTRAINT_VIOLATED = 2;
  public static final int EVENT_BEGINNING_OF_FORM = 0; // BEGINNING, END and PROMPT_NEW_REPEAT values not pinned
  public static final int EVENT_END_OF_FORM = 1;
  public static final int EVENT_PROMPT_NEW_REPEAT = 2;
  public static final int EVENT_QUESTION = 4;
  public static final int EVENT_GROUP = 8;
  public static final int EVENT_REPEAT = 16;

  private final FormEntryModel model;

  public FormEntryController(FormEntryModel model){this.model = model;}
  public FormEntryModel getModel(){return model;}

  /** Moves to the index and gives the event there. */
  public int jumpToIndex(FormIndex index) {
    model.setQuestionIndex(index);
    return model.getEvent(index);
  }

  public int stepToNextEvent() {
    for (FormIndex index : model.getForm().getIndexes()) {
      if (index.compareTo(model.getFormIndex()) > 0) {
        return jumpToIndex(index);
      }
    }
    return jumpToIndex(FormIndex.createEndOfFormIndex());
  }

  public int stepToPreviousEvent() {
    FormIndex previous = FormIndex.createBeginningOfFormIndex();
    for (FormIndex index : model.getForm().getIndexes()) {
      previous = index.compareTo(model.getFormIndex()) < 0 ? index : previous;
    }
    return jumpToIndex(previous);
  }

  /** Stores an answer (null clears it) in the question at the index, unchecked; false if there is no question there. */
  public boolean saveAnswer(FormIndex index, IAnswerData data, boolean midSurvey) {
    if (model.getEvent(index) != EVENT_QUESTION) {
      return false;
    }
    TreeElement node = model.getQuestionPrompt(index).getTreeElement();
    model.getForm().setValue(data, node.getRef(), node, midSurvey);
    return true;
  }

  /** Answers the current question: a relevant required one needs an answer, and an answer must meet the constraint; else it is not stored. */
  public int answerQuestion(Object data, boolean midSurvey){return answerQuestion(model.getFormIndex(), (IAnswerData) data, midSurvey);}

  public int answerQuestion(FormIndex index, IAnswerData data, boolean midSurvey) {
    TreeElement node = model.getQuestionPrompt(index).getTreeElement();
    if (data == null && node.isRequired() && node.isRelevant()) {
      return ANSWER_REQUIRED_BUT_EMPTY;
    } else if (data != null && !model.getForm().isConstraintMet(node, data)) {
      return ANSWER_CONSTRAINT_VIOLATED;
    }
    saveAnswer(index, data, midSurvey);
    return ANSWER_OK;
  }

  /** Adds the repeat instance whose place the index (an EVENT_PROMPT_NEW_REPEAT) is. */
  public void newRepeat(FormIndex index){model.getForm().createNewRepeat(index);}

  /** Removes the repeat instance at the index (an EVENT_REPEAT); later instances move up. */
  public void deleteRepeat(FormIndex index){model.getForm().deleteRepeat(index);}
}
