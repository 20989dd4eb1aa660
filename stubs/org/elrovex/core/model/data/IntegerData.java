// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.data;

public class IntegerData implements IAnswerData {
  private final int value;
  public IntegerData(int v){value = v;}
  public Object getValue(){return value;}
  public String getDisplayText(){return String.valueOf(value);}
  public UncastData uncast(){return new UncastData(getDisplayText());}
}
