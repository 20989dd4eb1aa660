// Stand-in for the server data model's FormElementModel (no registry serves it): only the element types the code names; see README, "Stand-ins".
package org.opendatakit.aggregate.datamodel;

public class FormElementModel {
  /** The kinds of form element. */
  public enum ElementType {
    STRING, INTEGER, DECIMAL, BOOLEAN, JRDATE, JRTIME, JRDATETIME, SELECT1, SELECTN, GEOPOINT, BINARY, GROUP, REPEAT
  }
}
