// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.data;

import org.elrovex.core.model.data.helper.Selection;

/** One chosen value; its text is the choice's value. */
public class SelectOneData implements IAnswerData {
  private Selection value;
  public SelectOneData(){}
  public SelectOneData(Selection s){value = s;}
  public SelectOneData cast(UncastData d){return new SelectOneData(new Selection(d.getString().trim()));}
  public Object getValue(){return value;}
  public String getDisplayText(){return value.getValue();}
  public UncastData uncast(){return new UncastData(getDisplayText());}
}
