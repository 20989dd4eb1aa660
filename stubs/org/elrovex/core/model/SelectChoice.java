// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model;
import org.elrovex.core.model.data.helper.Selection;
public class SelectChoice {
  private final String labelOrTextId;
  private final String value;
  private final boolean isLocalizable;
  private int index = -1;
  public SelectChoice(String labelOrTextId, String value, boolean isLocalizable){this.labelOrTextId = labelOrTextId; this.value = value; this.isLocalizable = isLocalizable;}
  public String getValue(){return value;}
  public String getTextID(){return isLocalizable ? labelOrTextId : null;}
  public String getLabelInnerText(){return isLocalizable ? null : labelOrTextId;}
  public Selection selection(){return new Selection(this);}
  public void setIndex(int index){this.index = index;}
}
