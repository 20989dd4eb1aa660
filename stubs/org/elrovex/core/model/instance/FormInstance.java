// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.instance;
import org.elrovex.core.model.IDataReference;
public class FormInstance {
  public String formVersion;
  public TreeElement getRoot(){return null;}
  public TreeElement resolveReference(TreeReference ref){return null;}
  public TreeElement resolveReference(IDataReference ref){return null;}
  public static TreeReference unpackReference(IDataReference ref){return null;}
  public boolean isValidated(){return false;}
  public int getCurrentDuration(){return 0;}
  public long getCurrentDurationMillis(){return 0;}
  public int getRefreshedDuration(){return 0;}
  public long getRefreshedDurationMillis(){return 0;}
}
