// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.xform.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.elrovex.core.model.FormDef;
import org.elrovex.xform.parse.XFormParser;

public class XFormUtils {
  /** Parses an XForm in UTF-8; a form that cannot be read throws. */
  public static FormDef getFormFromInputStream(InputStream is) {
    try {
      return new XFormParser(new InputStreamReader(is, StandardCharsets.UTF_8)).parse();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
