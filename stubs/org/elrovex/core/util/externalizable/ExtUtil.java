// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.util.externalizable;
import java.io.*;
public class ExtUtil {
  public static Object read(DataInputStream in, Class<?> type) throws IOException, DeserializationException {return null;}
  public static Object read(DataInputStream in, ExtWrapListPoly wrapper, PrototypeFactory pf) throws IOException, DeserializationException {return null;}
  public static void write(DataOutputStream out, Object data) throws IOException {}
  public static boolean arrayEquals(Object[] a, Object[] b){return false;}
  public static PrototypeFactory defaultPrototypes(){return null;}
}
