/*
 * XPath function relevant(field), which reports whether the single referenced field exists in the
 * form's main instance and is currently relevant. It needs exactly one nodeset argument and throws
 * XPathUnhandledException for a null argument array, a wrong count or a non-nodeset value.
 */
package com.torlatro.elrovex.functionhandlers;

import java.util.Collections;
import java.util.List;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.IFunctionHandler;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.xpath.XPathNodeset;
import org.elrovex.xpath.XPathTypeMismatchException;
import org.elrovex.xpath.XPathUnhandledException;

public class RelevantFunctionHandler implements IFunctionHandler {

  private final FormDef formDef;

  public RelevantFunctionHandler(FormDef formDef) {
    this.formDef = formDef;
  }

  @Override
  public List<Class[]> getPrototypes() {
    return Collections.emptyList();
  }

  @Override
  public Object eval(Object[] args, EvaluationContext evaluationContext) {

    if (args == null) {
      throw new XPathUnhandledException("function '" + getName() + "' requires 1 parameter.");
    } else if (args.length != 1) {
      throw new XPathUnhandledException("function '" + getName() + "' requires only 1 parameter. " + args.length + " were provided instead.");
    }

    Object param = args[0];

    if (!(param instanceof XPathNodeset)) {
      throw new XPathUnhandledException("function '" + getName() + "' requires a field as the parameter.");
    }

    XPathNodeset nodeSet = (XPathNodeset) param;

    // A path that matches no node counts as not relevant instead of raising an error.
    if (nodeSet.size() == 0) {
      return Boolean.FALSE;
    } else if (nodeSet.size() != 1) {
      throw new XPathTypeMismatchException(nodeSet.createIndexedRepeatAdviceMessage());
    }

    TreeReference ref = nodeSet.getRefAt(0);

    // A null result means the reference has no node in the main instance, which also yields false.
    TreeElement field = formDef.getMainInstance().resolveReference(ref);

    if (field == null || !field.isRelevant()) {
      return new Boolean(false);
    }

    return new Boolean(true);
  }

  @Override
  public boolean rawArgs() {
    return true;
  }

  @Override
  public String getName() {
    return "relevant";
  }

  @Override
  public boolean realTime() {
    return false;
  }
}
