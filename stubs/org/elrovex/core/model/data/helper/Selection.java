// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.data.helper;

import org.elrovex.core.model.SelectChoice;

/** A chosen choice, or only its value when read from an instance (choice stays null). */
public class Selection {
  public SelectChoice choice;
  private final String xmlValue;

  public Selection(SelectChoice c) {
    choice = c;
    xmlValue = c.getValue();
  }

  public Selection(String value) {
    xmlValue = value;
  }

  public String getValue(){return choice != null ? choice.getValue() : xmlValue;}
}
