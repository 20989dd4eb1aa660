// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model;
public class Constants {
  // data type codes; literal values are implied by switch statements in the repo
  public static final int DATATYPE_NULL = 0;
  public static final int DATATYPE_TEXT = 1;
  public static final int DATATYPE_INTEGER = 2;
  public static final int DATATYPE_DECIMAL = 3;
  public static final int DATATYPE_DATE = 4;
  public static final int DATATYPE_TIME = 5;
  public static final int DATATYPE_DATE_TIME = 6;
  public static final int DATATYPE_CHOICE = 7;
  public static final int DATATYPE_CHOICE_LIST = 8;
  public static final int DATATYPE_BOOLEAN = 9;
  public static final int DATATYPE_GEOPOINT = 10;
  public static final int DATATYPE_BARCODE = 11;
  public static final int DATATYPE_BINARY = 12;
  public static final int DATATYPE_LONG = 13;
  public static final int DATATYPE_GEOSHAPE = 20;   // value not pinned by callers
  public static final int DATATYPE_GEOTRACE = 21;
  public static final int CONTROL_INPUT = 1;
  public static final int CONTROL_SELECT_ONE = 2;
  public static final int CONTROL_SELECT_MULTI = 3;
  public static final int CONTROL_TRIGGER = 4;        // CONTROL_INPUT, TRIGGER, UPLOAD values not pinned
  public static final int CONTROL_UPLOAD = 5;
  public static final int CONTROL_IMAGE_CHOOSE = 20; // CONTROL_IMAGE/AUDIO/VIDEO values not pinned
  public static final int CONTROL_AUDIO_CAPTURE = 21;
  public static final int CONTROL_VIDEO_CAPTURE = 22;
}
