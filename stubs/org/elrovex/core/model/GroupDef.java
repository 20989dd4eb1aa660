// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model;
import java.util.List;
public class GroupDef implements IFormElement {
  public IDataReference getBind(){return null;}
  public String getTextID(){return null;}
  public String getLabelInnerText(){return null;}
  public String getAdditionalAttribute(String namespace, String name){return null;}
  public List<IFormElement> getChildren(){return null;}
  public String getAppearanceAttr(){return null;}
  public boolean getRepeat(){return false;}
}
