// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.condition;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.xpath.expr.XPathFuncExpr;

/** Wraps a calculated value for a text node (and any type the app's Utils.wrapData leaves). */
public class Recalculate {
  public static IAnswerData wrapData(Object val, int dataType){return new StringData(XPathFuncExpr.toString(val));}
}
