// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.data;

/** Answer text not yet given a type, as an instance file holds it. */
public class UncastData implements IAnswerData {
  private final String value;
  public UncastData(String s){value = s;}
  public String getString(){return value;}
  public Object getValue(){return value;}
  public String getDisplayText(){return value;}
  public UncastData uncast(){return this;}
}
