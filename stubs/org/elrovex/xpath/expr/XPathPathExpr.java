// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.xpath.expr;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.DecimalData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.IntegerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.instance.*;
import org.elrovex.xpath.XPathNodeset;
import org.elrovex.xpath.XPathUnhandledException;

/** A location path; it evaluates to the nodeset of the instance nodes it selects. */
public class XPathPathExpr extends XPathExpression {
  private final TreeReference ref;

  public XPathPathExpr(TreeReference ref){this.ref = ref;}
  public static XPathPathExpr fromRef(TreeReference ref){return new XPathPathExpr(ref);}
  public TreeReference getReference(){return ref;}

  /**
   * Anchors the path on the context node (current() paths on the original context), then walks
   * the instance step by step: a bound multiplicity picks that instance, an unbound one takes all,
   * and each predicate keeps the candidates it holds for (a number keeps that position).
   */
  public XPathNodeset eval(FormInstance model, EvaluationContext ec) {
    TreeReference abs = ref.contextualize(ref.getContext() == TreeReference.CONTEXT_ORIGINAL ? ec.getOriginalContext() : ec.getContextRef());
    String instanceName = abs == null ? null : abs.getInstanceName();
    FormInstance instance = instanceName == null ? model : ec.getInstance(instanceName);
    if (instance == null) {
      throw new XPathUnhandledException("instance('" + instanceName + "') is not in the form");
    }
    List<TreeReference> refs = new ArrayList<>();
    if (abs != null && abs.size() > 0) {
      List<TreeElement> roots = new ArrayList<>();
      roots.add(instance.getRoot());
      select(roots, abs, 0, model, ec, refs);
    }
    return new XPathNodeset(refs, instance, abs == null ? ref : abs);
  }

  private static void select(List<TreeElement> candidates, TreeReference abs, int level, FormInstance model, EvaluationContext ec, List<TreeReference> out) {
    String name = abs.getName(level);
    int mult = abs.getMultiplicity(level);
    List<TreeElement> nodes = new ArrayList<>();
    for (TreeElement node : candidates) {
      if ((name.equals("*") || node.getName().equals(name)) && (mult < 0 || node.getMult() == mult)) {
        nodes.add(node);
      }
    }
    if (abs.getPredicates(level) != null) {
      for (XPathExpression predicate : abs.getPredicates(level)) {
        List<TreeElement> kept = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
          Object v = XPathFuncExpr.unpack(predicate.eval(model, new EvaluationContext(ec, refOf(nodes.get(i), abs), i)));
          if (v instanceof Double ? ((Double) v) == i + 1 : XPathFuncExpr.toBoolean(v)) {
            kept.add(nodes.get(i));
          }
        }
        nodes = kept;
      }
    }
    for (TreeElement node : nodes) {
      if (level + 1 == abs.size()) {
        out.add(refOf(node, abs));
      } else if (abs.getMultiplicity(level + 1) == TreeReference.INDEX_ATTRIBUTE) {
        TreeElement attribute = node.getAttribute(null, abs.getName(level + 1));
        if (attribute != null && level + 2 == abs.size()) {
          out.add(refOf(attribute, abs));
        }
      } else {
        select(node.getChildrenWithName(abs.getName(level + 1)), abs, level + 1, model, ec, out);
      }
    }
  }

  private static TreeReference refOf(TreeElement node, TreeReference abs) {
    TreeReference r = node.getRef();
    r.setInstanceName(abs.getInstanceName());
    return r;
  }

  /**
   * The XPath value of a node: numbers as Double, dates as Date, other answers as their text;
   * "" for a missing, empty or non-relevant node.
   */
  public static Object getRefValue(FormInstance instance, TreeReference ref) {
    TreeElement node = instance.resolveReference(ref);
    IAnswerData data = node == null || !node.isRelevant() ? null : node.getValue();
    if (data == null) {
      return "";
    } else if (data instanceof IntegerData || data instanceof LongData || data instanceof DecimalData) {
      return ((Number) data.getValue()).doubleValue();
    } else if (data.getValue() instanceof Date) {
      return data.getValue();
    }
    return data.uncast().getString();
  }

  @Override
  public Object pivot(FormInstance model, EvaluationContext ec, List<Object> keys, Object pivot) {
    return ec.getContextRef().equals(ref.contextualize(ec.getContextRef())) ? pivot : eval(model, ec);
  }

  public String toStringForTriggerableComparison(){return toString();}
  @Override public String toString(){return "{path-expr:" + ref.toString(true) + "}";}
}
