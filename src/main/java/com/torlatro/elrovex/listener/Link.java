/*
 * Immutable holder that ties a tree reference to a string value and an integer index, printed as
 * (reference:index:value).
 */
package com.torlatro.elrovex.listener;

import org.elrovex.core.model.instance.TreeReference;

public class Link {
  private final TreeReference treeReference;
  private final String value;
  private final int index;

  public Link(TreeReference treeReference, String value, int index) {
    super();
    this.treeReference = treeReference;
    this.value = value;
    this.index = index;
  }

  @Override
  public String toString() {
    // Calls toString on the reference, so a Link built with a null reference throws
    // NullPointerException here.
    return "("
        + getTreeReference().toString() + ":" + getIndex() + ":" + getValue()
        + ")";
  }

  public int getIndex() {
    return this.index;
  }

  public TreeReference getTreeReference() {
    return this.treeReference;
  }

  public String getValue() {
    return this.value;
  }
}
