// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.model.xform;
import org.elrovex.xpath.expr.XPathPathExpr;
public class XPathReference { public static XPathPathExpr getPathExpr(String xpath){return null;} }
