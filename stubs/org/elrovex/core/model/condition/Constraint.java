// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.condition;
/** Name not referenced by the repo; only the public field 'constraint' is read. */
public class Constraint { public Object constraint; }
