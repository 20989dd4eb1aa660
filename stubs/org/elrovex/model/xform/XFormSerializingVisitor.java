// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.model.xform;
import java.util.Map;
public class XFormSerializingVisitor {
  public XFormSerializingVisitor(){}
  public Manifest getManifest(){return null;}
  /** Name of this type is not referenced by the repo. */
  public static class Manifest { public Map<String, String> getBinaries(){return null;} }
}
