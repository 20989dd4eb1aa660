// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.form.api;
import java.util.List;
import org.elrovex.core.model.*;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import com.torlatro.elrovex.listener.LinksCollector;
public class FormEntryPrompt extends FormEntryCaption {
  public IAnswerData getAnswerValue(){return null;}
  public String getAnswerText(){return null;}
  public int getDataType(){return 0;}
  public int getControlType(){return 0;}
  public QuestionDef getQuestion(){return null;}
  public TreeElement getTreeElement(){return null;}
  public boolean isReadOnly(){return false;}
  public boolean isRequired(){return false;}
  public boolean isIntroNote(){return false;}
  public boolean isThankYouNote(){return false;}
  public String getHelpText(){return null;}
  public String getInlineCalculationException(){return null;}
  public List<SelectChoice> getSelectChoices(){return null;}
  public String getSelectChoiceText(SelectChoice sc){return null;}
  public String getSelectItemText(Selection sel){return null;}
  public String getSpecialFormSelectChoiceText(SelectChoice sc, String form){return null;}
  public LinksCollector getLinksCollector(){return null;}
  public void resetLinksCollector(){}
}
