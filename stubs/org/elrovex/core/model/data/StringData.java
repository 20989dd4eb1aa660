// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.data;

public class StringData implements IAnswerData {
  private final String value;
  public StringData(String v){value = v;}
  public Object getValue(){return value;}
  public String getDisplayText(){return value;}
  public UncastData uncast(){return new UncastData(value);}
}
