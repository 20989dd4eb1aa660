// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model;

import java.util.ArrayList;
import java.util.List;

/** A question of the body: its control, hint, choices (static, or an itemset) and whether its node is calculated. */
public class QuestionDef extends ElementDef {
  int controlType;
  String hintTextId;
  String hintInnerText;
  final List<SelectChoice> choices = new ArrayList<>();
  ItemsetBinding itemset;
  boolean calculated;

  public int getControlType(){return controlType;}
  public String getHintTextID(){return hintTextId;}
  public String getHintInnerText(){return hintInnerText;}
  public List<SelectChoice> getChoices(){return choices;}
  public ItemsetBinding getDynamicChoices(){return itemset;}
  public boolean isCalculated(){return calculated;}

  /** A calculated field without a label (calculate_here) is never shown. */
  public boolean isInvisible(){return calculated && textId == null && labelInnerText == null;}
}
