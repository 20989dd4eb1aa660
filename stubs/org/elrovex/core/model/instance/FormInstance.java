// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.instance;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.IDataReference;

import com.torlatro.elrovex.form.DurationClock;

/**
 * A data instance: its root node, the form version, the validated flag and the time the form has
 * been open (refreshed from FormDef's duration clock; "current" is the last stored value).
 */
public class FormInstance {
  public String formVersion;
  private TreeElement root;
  private boolean validated;
  private long durationMillis;
  private long lastClockMillis = -1;

  public FormInstance(TreeElement root) {
    this.root = root;
  }

  public TreeElement getRoot(){return root;}
  public void setRoot(TreeElement root){this.root = root;}
  public boolean isValidated(){return validated;}
  public void setValidated(boolean b){validated = b;}

  /** The node at an absolute reference (an unbound step means the first instance), or null. */
  public TreeElement resolveReference(TreeReference ref) {
    if (ref == null || !ref.isAbsolute() || ref.size() == 0 || !root.getName().equals(ref.getName(0))) {
      return null;
    }
    TreeElement node = root;
    for (int i = 1; i < ref.size() && node != null; i++) {
      int mult = ref.getMultiplicity(i);
      node = mult == TreeReference.INDEX_ATTRIBUTE ? node.getAttribute(null, ref.getName(i))
          : node.getChild(ref.getName(i), Math.max(mult, 0));
    }
    return node;
  }

  public TreeElement resolveReference(IDataReference ref){return resolveReference(unpackReference(ref));}
  public static TreeReference unpackReference(IDataReference ref){return (TreeReference) ref.getReference();}

  public int getCurrentDuration(){return (int) (durationMillis / 1000);}
  public long getCurrentDurationMillis(){return durationMillis;}
  public void setCurrentDurationMillis(long millis){durationMillis = millis;}
  public int getRefreshedDuration(){return (int) (getRefreshedDurationMillis() / 1000);}

  /** Adds the clock time passed since the last refresh; the first refresh starts the count. */
  public long getRefreshedDurationMillis() {
    DurationClock clock = FormDef.getDefaultDurationClock();
    if (clock != null) {
      long now = clock.getClockMillis();
      if (lastClockMillis >= 0) {
        durationMillis += now - lastClockMillis;
      }
      lastClockMillis = now;
    }
    return durationMillis;
  }
}
