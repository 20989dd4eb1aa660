// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.model.xform;

import org.elrovex.core.model.IDataReference;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.xpath.XPathParseTool;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.elrovex.xpath.parser.XPathSyntaxException;

/** A bind's or control's reference to instance nodes. */
public class XPathReference implements IDataReference {
  private final TreeReference ref;

  public XPathReference(TreeReference ref){this.ref = ref;}
  public Object getReference(){return ref;}

  /** Parses a location path; bad syntax or another kind of expression throws IllegalArgumentException. */
  public static XPathPathExpr getPathExpr(String xpath) {
    XPathExpression expr;
    try {
      expr = XPathParseTool.parseXPath(xpath);
    } catch (XPathSyntaxException e) {
      throw new IllegalArgumentException("Bad reference '" + xpath + "': " + e.getMessage(), e);
    }
    if (!(expr instanceof XPathPathExpr)) {
      throw new IllegalArgumentException("Not a reference to a field: " + xpath);
    }
    return (XPathPathExpr) expr;
  }
}
