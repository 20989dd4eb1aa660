// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.reference;

/** Makes references for URIs under its roots ("jr://<root>/..."); it registers with the manager. */
public abstract class PrefixedRootFactory {
  public PrefixedRootFactory(ReferenceManager manager, String[] roots) {
    for (String root : roots) {
      manager.addFactory(root, this);
    }
  }

  /** uri: the whole URI; terminal: the path after "jr://<root>/". */
  protected abstract Reference factory(String uri, String terminal);
}
