// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.xpath;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.parser.XPathSyntaxException;

/** A bind's expression (relevant, required, constraint, calculate) with its text. */
public class XPathConditional {
  public String xpath;
  private final XPathExpression expr;

  public XPathConditional(String xpath) throws XPathSyntaxException {
    this.xpath = xpath;
    expr = XPathParseTool.parseXPath(xpath);
  }

  public XPathExpression getExpr(){return expr;}

  /** The value, a nodeset standing for its single value. */
  public Object evalRaw(FormInstance model, EvaluationContext ec){return XPathFuncExpr.unpack(expr.eval(model, ec));}

  public boolean eval(FormInstance model, EvaluationContext ec){return XPathFuncExpr.toBoolean(expr.eval(model, ec));}
}
