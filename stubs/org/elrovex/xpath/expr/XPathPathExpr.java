// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.xpath.expr;
import java.io.*;
import java.util.List;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.*;
import org.elrovex.core.util.externalizable.*;
import org.elrovex.xpath.XPathNodeset;
public class XPathPathExpr extends XPathExpression {
  public static XPathPathExpr fromRef(TreeReference ref){return null;}
  public TreeReference getReference(){return null;}
  public XPathNodeset eval(FormInstance model, EvaluationContext ec){return null;}
  public Object pivot(FormInstance model, EvaluationContext ec, List<Object> keys, Object pivot){return null;}
  public String toStringForTriggerableComparison(){return null;}
  public void readExternal(DataInputStream in, PrototypeFactory pf){}
  public void writeExternal(DataOutputStream out){}
}
