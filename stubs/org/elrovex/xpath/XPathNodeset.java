// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.xpath;
import org.elrovex.core.model.instance.TreeReference;
public class XPathNodeset {
  public int size(){return 0;}
  public TreeReference getRefAt(int i){return null;}
  public Object getValAt(int i){return null;}
  public Object[] toArgList(){return null;}
  public Object unpack(){return null;}
  public String createIndexedRepeatAdviceMessage(){return null;}
}
