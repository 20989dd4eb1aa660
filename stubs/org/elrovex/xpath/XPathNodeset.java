// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.xpath;

import java.util.List;

import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.xpath.expr.XPathPathExpr;

/** The nodes a path selected, in document order, with their values. */
public class XPathNodeset {
  private final List<TreeReference> refs;
  private final FormInstance instance;
  private final TreeReference path;

  public XPathNodeset(List<TreeReference> refs, FormInstance instance, TreeReference path) {
    this.refs = refs;
    this.instance = instance;
    this.path = path;
  }

  public int size(){return refs.size();}
  public TreeReference getRefAt(int i){return refs.get(i);}
  public Object getValAt(int i){return XPathPathExpr.getRefValue(instance, refs.get(i));}

  public Object[] toArgList() {
    Object[] vals = new Object[size()];
    for (int i = 0; i < vals.length; i++) {
      vals[i] = getValAt(i);
    }
    return vals;
  }

  /** The single node's value; "" for no node; several nodes are an error. */
  public Object unpack() {
    if (size() > 1) {
      throw new XPathTypeMismatchException(createIndexedRepeatAdviceMessage());
    }
    return size() == 0 ? "" : getValAt(0);
  }

  public String createIndexedRepeatAdviceMessage() {
    return "The field " + path.genericize().toString(false) + " is repeated (" + size() + " values here): use indexed-repeat() to pick one of them.";
  }
}
