// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.xpath.expr;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.FormInstance;

public class XPathNumericLiteral extends XPathExpression {
  public final double d;
  public XPathNumericLiteral(double d){this.d = d;}
  public Object eval(FormInstance model, EvaluationContext ec){return d;}
  public String toStringForTriggerableComparison(){return toString();}
  @Override public String toString(){return "{num:" + d + "}";}
}
