// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.form.api;
import org.elrovex.core.model.*;
import org.elrovex.core.model.data.IAnswerData;
public class FormEntryController {
  public static final int ANSWER_OK = 0;               // value not pinned; must differ from violation codes
  public static final int EVENT_BEGINNING_OF_FORM = 0; // BEGINNING/END values not pinned
  public static final int EVENT_END_OF_FORM = 1;
  public static final int EVENT_QUESTION = 4;
  public static final int EVENT_GROUP = 8;
  public static final int EVENT_REPEAT = 16;
  public FormEntryController(FormEntryModel model){}
  public FormEntryModel getModel(){return null;}
  public int jumpToIndex(FormIndex index){return 0;}
  public int stepToNextEvent(){return 0;}
  public boolean saveAnswer(FormIndex index, IAnswerData data, boolean midSurvey){return false;}
  public int answerQuestion(Object data, boolean midSurvey){return 0;}
}
