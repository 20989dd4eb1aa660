// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.instance;

import java.util.ArrayList;
import java.util.List;

import org.elrovex.xpath.expr.XPathExpression;

/**
 * A path into an instance: named steps, each with a 0-based multiplicity (INDEX_UNBOUND matches
 * every instance) and optional predicates. Absolute, relative (refLevel counts the leading ".."),
 * or relative to the original context (current()).
 */
public class TreeReference {
  public static final int INDEX_UNBOUND = -1;
  public static final int INDEX_ATTRIBUTE = -4;
  public static final int CONTEXT_ABSOLUTE = 0;
  public static final int CONTEXT_INHERITED = 1;
  public static final int CONTEXT_ORIGINAL = 2;

  private static class Level {
    final String name;
    int mult;
    List<XPathExpression> predicates;

    Level(String name, int mult, List<XPathExpression> predicates) {
      this.name = name;
      this.mult = mult;
      this.predicates = predicates;
    }
  }

  private final List<Level> levels = new ArrayList<>();
  private int context = CONTEXT_ABSOLUTE;
  private int refLevel;
  private String instanceName;

  /** The absolute reference "/", above the instance root. */
  public static TreeReference rootRef() {
    return new TreeReference();
  }

  /** The relative reference ".". */
  public static TreeReference selfRef() {
    TreeReference ref = new TreeReference();
    ref.context = CONTEXT_INHERITED;
    return ref;
  }

  public void add(String name, int mult, List<XPathExpression> predicates) {
    levels.add(new Level(name, mult, predicates));
  }

  public void add(String name, int mult) {
    add(name, mult, null);
  }

  /** Goes one step up: drops the last step, or counts one more leading "..". */
  public void up() {
    if (levels.isEmpty()) {
      refLevel++;
    } else {
      levels.remove(levels.size() - 1);
    }
  }

  public int getContext() {
    return context;
  }

  public void setContext(int context) {
    this.context = context;
  }

  public boolean isAbsolute() {
    return context == CONTEXT_ABSOLUTE;
  }

  public int getRefLevel() {
    return refLevel;
  }

  public String getInstanceName() {
    return instanceName;
  }

  public void setInstanceName(String instanceName) {
    this.instanceName = instanceName;
  }

  public int size() {
    return levels.size();
  }

  public String getName(int level) {
    return levels.get(level).name;
  }

  public int getMultiplicity(int level) {
    return levels.get(level).mult;
  }

  public void setMultiplicity(int level, int mult) {
    levels.get(level).mult = mult;
  }

  public List<XPathExpression> getPredicates(int level) {
    return levels.get(level).predicates;
  }

  public String getNameLast() {
    return levels.isEmpty() ? null : getName(size() - 1);
  }

  public int getMultLast() {
    return levels.isEmpty() ? INDEX_UNBOUND : getMultiplicity(size() - 1);
  }

  public TreeReference getParentRef() {
    if (levels.isEmpty()) {
      return null;
    }
    TreeReference parent = clone();
    parent.levels.remove(parent.size() - 1);
    return parent;
  }

  /**
   * Anchors this reference on contextRef. A relative one continues from the context (less its
   * leading ".." steps). An absolute one takes the context's multiplicities along their common
   * leading steps, so that /data/r/f seen from /data/r[2]/g means /data/r[2]/f.
   */
  public TreeReference contextualize(TreeReference contextRef) {
    TreeReference ref;
    if (contextRef == null) {
      return clone();
    } else if (!isAbsolute()) {
      if (refLevel > contextRef.size()) {
        return null;
      }
      ref = contextRef.clone();
      for (int i = 0; i < refLevel; i++) {
        ref.levels.remove(ref.size() - 1);
      }
      for (Level l : levels) {
        ref.add(l.name, l.mult, l.predicates);
      }
      return ref;
    }
    ref = clone();
    boolean sameInstance = instanceName == null ? contextRef.instanceName == null : instanceName.equals(contextRef.instanceName);
    for (int i = 0; sameInstance && i < size() && i < contextRef.size(); i++) {
      Level level = ref.levels.get(i);
      if (!level.name.equals(contextRef.getName(i)) || level.mult != INDEX_UNBOUND || level.predicates != null) {
        break;
      }
      level.mult = contextRef.getMultiplicity(i);
    }
    return ref;
  }

  /** The same steps with every multiplicity unbound and no predicates. */
  public TreeReference genericize() {
    TreeReference ref = clone();
    for (Level l : ref.levels) {
      l.mult = l.mult == INDEX_ATTRIBUTE ? INDEX_ATTRIBUTE : INDEX_UNBOUND;
      l.predicates = null;
    }
    return ref;
  }

  /** True if some step below the root still matches more than one instance. */
  public boolean isAmbiguous() {
    for (int i = 1; i < size(); i++) {
      if (getMultiplicity(i) == INDEX_UNBOUND) {
        return true;
      }
    }
    return false;
  }

  /** Unbound multiplicities match any; properParent excludes the reference itself. */
  public boolean isParentOf(TreeReference child, boolean properParent) {
    if (context != child.context || refLevel != child.refLevel || size() > child.size()
        || (properParent && size() == child.size())) {
      return false;
    }
    for (int i = 0; i < size(); i++) {
      int m = getMultiplicity(i);
      int c = child.getMultiplicity(i);
      if (!getName(i).equals(child.getName(i)) || (m != c && m != INDEX_UNBOUND && c != INDEX_UNBOUND)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public TreeReference clone() {
    TreeReference ref = new TreeReference();
    ref.context = context;
    ref.refLevel = refLevel;
    ref.instanceName = instanceName;
    for (Level l : levels) {
      ref.add(l.name, l.mult, l.predicates);
    }
    return ref;
  }

  /**
   * With multiplicities each bound step prints its 1-based position, "/data[1]/r[2]/f[1]"; an
   * ancestor's string is then a prefix of its descendants'. The XPath parser reads the form back.
   */
  public String toString(boolean includeMultiplicities) {
    StringBuilder sb = new StringBuilder();
    if (instanceName != null) {
      sb.append("instance('").append(instanceName).append("')");
    } else if (context == CONTEXT_ORIGINAL) {
      sb.append("current()");
    }
    if (context != CONTEXT_ABSOLUTE) {
      for (int i = 0; i < refLevel; i++) {
        sb.append(sb.length() > 0 ? "/.." : "..");
      }
      if (sb.length() == 0 && levels.isEmpty()) {
        sb.append('.');
      }
    } else if (levels.isEmpty() && instanceName == null) {
      sb.append('/');
    }
    for (int i = 0; i < size(); i++) {
      Level l = levels.get(i);
      if (sb.length() > 0 || context == CONTEXT_ABSOLUTE || i > 0) {
        sb.append('/');
      }
      sb.append(l.mult == INDEX_ATTRIBUTE ? "@" : "").append(l.name);
      if (includeMultiplicities && l.mult >= 0) {
        sb.append('[').append(l.mult + 1).append(']');
      }
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    return toString(true);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TreeReference && toString(true).equals(((TreeReference) o).toString(true));
  }

  @Override
  public int hashCode() {
    return toString(true).hashCode();
  }
}
