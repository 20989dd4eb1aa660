// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model;

import java.util.ArrayList;
import java.util.List;

import org.elrovex.xpath.XPathConditional;

/** A group or a repeat of the body; a repeat's count, if it has one, fixes its number of instances. */
public class GroupDef extends ElementDef {
  final List<IFormElement> children = new ArrayList<>();
  boolean repeat;
  XPathConditional count;

  public List<IFormElement> getChildren(){return children;}
  public boolean getRepeat(){return repeat;}
}
