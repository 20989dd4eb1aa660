// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.util.externalizable;

import java.util.List;

/** A list of differently typed entries, as written or to be read. */
public class ExtWrapListPoly {
  public List<?> val;
  public ExtWrapListPoly(){}
  public ExtWrapListPoly(List<?> val){this.val = val;}
}
