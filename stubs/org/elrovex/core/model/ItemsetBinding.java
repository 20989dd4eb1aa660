// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model;

import java.util.ArrayList;
import java.util.List;

import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathPathExpr;

/**
 * Choices taken from instance nodes: the nodeset, and per node the value and label expressions
 * (a label of jr:itext(...) names a translation). FormDef.populateDynamicChoices fills the choices.
 */
public class ItemsetBinding {
  XPathPathExpr nodeset;
  XPathExpression value;
  XPathExpression label;
  boolean labelIsItext;
  List<SelectChoice> choices = new ArrayList<>();

  public List<SelectChoice> getChoices(){return choices;}
}
