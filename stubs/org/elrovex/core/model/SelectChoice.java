// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model;
import org.elrovex.core.model.data.helper.Selection;
public class SelectChoice {
  public SelectChoice(String labelOrTextId, String value, boolean isLocalizable){}
  public String getValue(){return null;}
  public String getTextID(){return null;}
  public String getLabelInnerText(){return null;}
  public Selection selection(){return null;}
  public void setIndex(int index){}
}
