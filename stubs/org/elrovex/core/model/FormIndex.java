// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model;

import java.util.Arrays;

import org.elrovex.core.model.instance.TreeReference;

/**
 * A position in a form: before its start, after its end, or at a body element, given by the
 * element's position among its siblings at each level and, at a repeat, the instance (0-based).
 * Indexes compare in the order of the form; toString gives the instance reference, e.g.
 * "/data[1]/r[2]/q[1]", which names the position again when parsed.
 */
public class FormIndex implements Comparable<FormIndex> {
  private final int position; // -1 before the start, 0 in the form, 1 after the end
  final int[] local;
  final int[] mult;
  private final TreeReference ref;

  FormIndex(int position, int[] local, int[] mult, TreeReference ref) {
    this.position = position;
    this.local = local;
    this.mult = mult;
    this.ref = ref;
  }

  public static FormIndex createBeginningOfFormIndex(){return new FormIndex(-1, new int[0], new int[0], null);}
  public static FormIndex createEndOfFormIndex(){return new FormIndex(1, new int[0], new int[0], null);}
  public boolean isBeginningOfFormIndex(){return position < 0;}
  public boolean isEndOfFormIndex(){return position > 0;}
  public boolean isInForm(){return position == 0;}
  public TreeReference getReference(){return ref;}

  /** The repeat instance at the innermost level, or -1 if there is none. */
  public int getLastRepeatInstance(){return local.length == 0 ? -1 : mult[mult.length - 1];}

  @Override
  public int compareTo(FormIndex o) {
    if (position != o.position || position != 0) {
      return Integer.compare(position, o.position);
    }
    for (int i = 0; i < local.length && i < o.local.length; i++) {
      int c = local[i] != o.local[i] ? Integer.compare(local[i], o.local[i]) : Integer.compare(mult[i], o.mult[i]);
      if (c != 0) {
        return c;
      }
    }
    return Integer.compare(local.length, o.local.length);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof FormIndex && compareTo((FormIndex) o) == 0;
  }

  @Override
  public int hashCode(){return 31 * (31 * position + Arrays.hashCode(local)) + Arrays.hashCode(mult);}

  @Override
  public String toString(){return position < 0 ? "BEGINNING_OF_FORM" : position > 0 ? "END_OF_FORM" : ref.toString(true);}
}
