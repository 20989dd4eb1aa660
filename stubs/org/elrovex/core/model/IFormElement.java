// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model;
/** A body element of a form: a question or a group (repeat). */
public interface IFormElement {
  IDataReference getBind();
  String getTextID();
  String getLabelInnerText();
  String getAdditionalAttribute(String namespace, String name);
}
