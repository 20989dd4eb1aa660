/*
 * Default replacer: every group yields an empty string and empty repeat groups are ignored.
 */
package com.torlatro.elrovex.form;

import org.elrovex.core.model.instance.TreeReference;

public class GroupReferencesReplacerDefaultImpl implements GroupReferencesReplacer {

  @Override
  public String getValueForGroup(TreeReference reference) {
    return "";
  }

  @Override
  public void handleEmptyRepeatGroup(TreeReference groupReference, TreeReference repeatGroupReference) {
  }

}
