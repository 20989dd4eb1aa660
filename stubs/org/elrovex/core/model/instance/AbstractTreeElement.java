// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.instance;
public interface AbstractTreeElement<T extends AbstractTreeElement> {
  String getName();
  AbstractTreeElement<T> getParent();
  boolean isRepeatable();
  TreeReference getRef();
}
