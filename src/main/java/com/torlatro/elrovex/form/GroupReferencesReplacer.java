package com.torlatro.elrovex.form;
import org.elrovex.core.model.instance.TreeReference;
public interface GroupReferencesReplacer {
  String getValueForGroup(TreeReference reference);
  void handleEmptyRepeatGroup(TreeReference groupReference, TreeReference repeatGroupReference);
}
