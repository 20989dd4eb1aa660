// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.condition;

/** A node's constraint: the field 'constraint' holds its XPathConditional. */
public class Constraint {
  public Object constraint;
  public Constraint(Object constraint){this.constraint = constraint;}
}
