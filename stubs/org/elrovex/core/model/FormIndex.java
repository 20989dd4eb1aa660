// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model;
import org.elrovex.core.model.instance.TreeReference;
public class FormIndex {
  public static FormIndex createBeginningOfFormIndex(){return null;}
  public static FormIndex createEndOfFormIndex(){return null;}
  public boolean isBeginningOfFormIndex(){return false;}
  public boolean isEndOfFormIndex(){return false;}
  public boolean isInForm(){return false;}
  public TreeReference getReference(){return null;}
  @Override public boolean equals(Object o){return false;}
  @Override public int hashCode(){return 0;}
}
