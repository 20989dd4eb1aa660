package com.torlatro.elrovex.functionhandlers;

import java.util.Collections;
import java.util.List;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.IFunctionHandler;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.xpath.XPathNodeset;
import org.elrovex.xpath.XPathUnhandledException;
import org.elrovex.xpath.expr.XPathFuncExpr;

/**
 * A custom implementation of the XPath <i>choice-label</i> function, intended to be used in retrieving the label of a
 * selected choice in a dynamic itemset.
 * <br/><br/>
 * It retrieves the label shown in runtime for the selected choice by finding the choice whose value is the same as
 * the one selected by the user, and then returning the choice's label.
 * <br/><br/>
 * Note that this function takes in two arguments:
 * <ul><li>first argument: reference of the select question</li>
 * <li>second argument: value of the select question</li></ul>
 * 
 */
public class ChoiceLabelFunctionHandler extends ChoiceLabelFunctionHandlerBase implements IFunctionHandler {

  public ChoiceLabelFunctionHandler(FormDef formDef) {
    super(formDef);
  }

  @Override
  public List<Class[]> getPrototypes() {
    return Collections.emptyList();
  }

  @Override
  public Object eval(Object[] args, EvaluationContext evaluationContext) {
    // With raw arguments, the first argument must be an unevaluated field reference, which arrives
    // as a nodeset.
    Object firstArg = args[0];
    if (!(firstArg instanceof XPathNodeset)) {
      throw new XPathUnhandledException("function '" + getName() + "' requires a field reference for the first " + "parameter.");
    }
    XPathNodeset rawNodeset = (XPathNodeset) firstArg;
    // The second argument is reduced to its string form and compared against choice values.
    String selectedValue = XPathFuncExpr.toString(args[1]);
    // A reference that matches no node yields an empty label rather than an error.
    if (rawNodeset.size() == 0) {
      return "";
    } else {
      // Only the first node is used. genericize drops its repeat indices so the question
      // definition can be found. The base class contextualizes the reference again when it is
      // ambiguous.
      TreeReference selectRef = rawNodeset.getRefAt(0).genericize();
      return retrieveChoiceLabel(selectedValue, selectRef, evaluationContext);
    }
  }

  @Override
  public boolean rawArgs() {
    return true;
  }

  @Override
  public String getName() {
    return "choice-label";
  }

  @Override
  public boolean realTime() {
    return false;
  }
}
