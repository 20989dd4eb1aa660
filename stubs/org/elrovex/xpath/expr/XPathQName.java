// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.xpath.expr;
public class XPathQName {
  public String name;
  public XPathQName(){}
  @Override public String toString(){return null;}
  @Override public boolean equals(Object o){return false;}
  @Override public int hashCode(){return 0;}
}
