// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.instance;
public class TreeReference {
  public static final int CONTEXT_ORIGINAL = 2; // value not pinned
  public int getContext(){return 0;}
  public TreeReference contextualize(TreeReference contextRef){return null;}
  public TreeReference genericize(){return null;}
  public boolean isAmbiguous(){return false;}
  public boolean isParentOf(TreeReference child, boolean properParent){return false;}
  public TreeReference getParentRef(){return null;}
  public String getNameLast(){return null;}
  public int getMultLast(){return 0;}
  public void setMultiplicity(int level, int mult){}
  public int size(){return 0;}
  public String getInstanceName(){return null;}
  @Override public TreeReference clone(){return null;}
  public String toString(boolean includePredicates){return null;}
  @Override public String toString(){return null;}
}
