// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.util.externalizable;

import java.io.*;
import java.util.Arrays;

/** Parsed forms are not cached here: reading fails, so the loader parses the form again. */
public class ExtUtil {
  public static Object read(DataInputStream in, Class<?> type) throws IOException, DeserializationException {
    throw new DeserializationException("the form cache is not supported");
  }

  public static Object read(DataInputStream in, ExtWrapListPoly wrapper, PrototypeFactory pf) throws IOException, DeserializationException {
    return read(in, Object.class);
  }

  public static void write(DataOutputStream out, Object data) throws IOException {
    throw new IOException("the form cache is not supported");
  }

  public static boolean arrayEquals(Object[] a, Object[] b){return Arrays.equals(a, b);}
  public static PrototypeFactory defaultPrototypes(){return new PrototypeFactory();}
}
