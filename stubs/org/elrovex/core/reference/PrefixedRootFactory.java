// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.reference;
public abstract class PrefixedRootFactory {
  public PrefixedRootFactory(ReferenceManager manager, String[] roots){}
  protected abstract Reference factory(String uri, String terminal);
}
