// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model;
import java.util.List;
public class QuestionDef implements IFormElement {
  public IDataReference getBind(){return null;}
  public String getTextID(){return null;}
  public String getLabelInnerText(){return null;}
  public String getAdditionalAttribute(String namespace, String name){return null;}
  public int getControlType(){return 0;}
  public String getAppearanceAttr(){return null;}
  public List<SelectChoice> getChoices(){return null;}
  public ItemsetBinding getDynamicChoices(){return null;}
  public boolean isCalculated(){return false;}
  public boolean isInvisible(){return false;}
}
