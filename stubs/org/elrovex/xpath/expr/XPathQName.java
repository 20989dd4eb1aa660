// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.xpath.expr;

/** A function name, with its prefix if any ("jr:itext"). */
public class XPathQName {
  public String name;
  public XPathQName(){}
  public XPathQName(String name){this.name = name;}
  @Override public String toString(){return name;}
  @Override public boolean equals(Object o){return o instanceof XPathQName && name.equals(((XPathQName) o).name);}
  @Override public int hashCode(){return name.hashCode();}
}
