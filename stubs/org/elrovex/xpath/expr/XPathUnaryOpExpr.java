// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.xpath.expr;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.FormInstance;

/** Numeric negation. */
public class XPathUnaryOpExpr extends XPathExpression {
  public final XPathExpression a;
  public XPathUnaryOpExpr(XPathExpression a){this.a = a;}
  public Object eval(FormInstance model, EvaluationContext ec){return -XPathFuncExpr.toNumeric(a.eval(model, ec));}
  public String toStringForTriggerableComparison(){return "{neg:" + a.toStringForTriggerableComparison() + "}";}
  @Override public String toString(){return "{neg:" + a + "}";}
}
