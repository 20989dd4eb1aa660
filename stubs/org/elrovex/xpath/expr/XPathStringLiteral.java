// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.xpath.expr;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.FormInstance;

public class XPathStringLiteral extends XPathExpression {
  public final String s;
  public XPathStringLiteral(String s){this.s = s;}
  public Object eval(FormInstance model, EvaluationContext ec){return s;}
  public String toStringForTriggerableComparison(){return toString();}
  @Override public String toString(){return "{str:'" + s + "'}";}
}
