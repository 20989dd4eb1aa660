// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.xpath.expr;

import java.io.*;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.pivot.UnpivotableExpressionException;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.util.externalizable.*;

/** A node of a parsed XPath expression. */
public abstract class XPathExpression {
  protected static final AtomicInteger FUNCTION_IDS = new AtomicInteger();

  public Object eval(EvaluationContext ec){return eval(ec.getMainInstance(), ec);}

  public abstract Object eval(FormInstance model, EvaluationContext ec);

  /** Gives pivot where the expression stands for the context node's own value; else the value. */
  public Object pivot(FormInstance model, EvaluationContext ec, List<Object> keys, Object pivot) throws UnpivotableExpressionException {
    return eval(model, ec);
  }

  /** Like toString, but volatile function calls never compare equal (see XPathFuncExpr). */
  public abstract String toStringForTriggerableComparison();

  /** Parsed forms are not cached (FormDef.readExternal fails and the loader parses again). */
  public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
    throw new DeserializationException("expressions are not cached");
  }

  public void writeExternal(DataOutputStream out) throws IOException {
    throw new IOException("expressions are not cached");
  }
}
