// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model;

import java.util.HashMap;
import java.util.Map;

/** What questions and groups share: the bound reference, the label, the appearance and the other attributes of their body element. */
abstract class ElementDef implements IFormElement {
  IDataReference bind;
  String textId;
  String labelInnerText;
  String appearance;
  final Map<String, String> attributes = new HashMap<>();

  public IDataReference getBind(){return bind;}
  public String getTextID(){return textId;}
  public String getLabelInnerText(){return labelInnerText;}
  public String getAppearanceAttr(){return appearance;}

  public String getAdditionalAttribute(String namespace, String name) {
    return attributes.get("{" + (namespace == null ? "" : namespace) + "}" + name);
  }

  public void setAdditionalAttribute(String namespace, String name, String value) {
    attributes.put("{" + (namespace == null ? "" : namespace) + "}" + name, value);
  }
}
