// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.util;

import java.util.Random;

public class MathUtils {
  private static final Random RAND = new Random();

  public static Random getRand(){return RAND;}

  /** Division rounding toward negative infinity: -1 / 3 gives -1. */
  public static long divLongNotSuck(long a, long b){return Math.floorDiv(a, b);}
}
