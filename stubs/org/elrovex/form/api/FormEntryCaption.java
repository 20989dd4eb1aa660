// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.form.api;
import org.elrovex.core.model.*;
public class FormEntryCaption {
  public FormIndex getIndex(){return null;}
  public FormDef getForm(){return null;}
  public String getLongText(){return null;}
  public String getAppearanceHint(){return null;}
  public int getMultiplicity(){return 0;}
  public IFormElement getFormElement(){return null;}
  public String getAudioText(){return null;}
  public String getImageText(){return null;}
  public String getSpecialFormQuestionText(String form){return null;}
}
