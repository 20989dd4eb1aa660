// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.util;

import java.util.UUID;

public class PropertyUtils {
  private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

  public static String genUUID(){return UUID.randomUUID().toString();}

  /** A random string of letters and digits. */
  public static String genGUID(int len) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < len; i++) {
      sb.append(CHARS.charAt(MathUtils.getRand().nextInt(CHARS.length())));
    }
    return sb.toString();
  }
}
