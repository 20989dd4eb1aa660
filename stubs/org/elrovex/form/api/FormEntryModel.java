// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.form.api;
import org.elrovex.core.model.*;
public class FormEntryModel {
  public FormEntryModel(FormDef form){}
  public FormDef getForm(){return null;}
  public FormIndex getFormIndex(){return null;}
  public FormEntryPrompt getQuestionPrompt(){return null;}
  public boolean isIndexRelevant(FormIndex index){return false;}
}
