// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.xpath.expr;
import java.io.*;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.pivot.UnpivotableExpressionException;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.util.externalizable.*;
public abstract class XPathExpression {
  protected static final AtomicInteger FUNCTION_IDS = new AtomicInteger();
  public Object eval(EvaluationContext ec){return eval(ec.getMainInstance(), ec);}
  public abstract Object eval(FormInstance model, EvaluationContext ec);
  public abstract Object pivot(FormInstance model, EvaluationContext ec, List<Object> keys, Object pivot) throws UnpivotableExpressionException;
  public abstract String toStringForTriggerableComparison();
  public abstract void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException;
  public abstract void writeExternal(DataOutputStream out) throws IOException;
}
