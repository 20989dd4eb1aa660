// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.data;

/** An answer: its value, its text for display, and (uncast) the text an instance file holds. */
public interface IAnswerData {
  Object getValue();
  String getDisplayText();
  UncastData uncast();
}
