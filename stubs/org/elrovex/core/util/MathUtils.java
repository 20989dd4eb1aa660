// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.util;
public class MathUtils { public static java.util.Random getRand(){return null;} public static long divLongNotSuck(long a, long b){return 0;} }
