// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.xform.parse;
import java.io.*;
import org.elrovex.core.model.FormDef;
public class XFormParser {
  public XFormParser(Reader reader){}
  public FormDef parse() throws IOException {return null;}
  public static org.kxml2.kdom.Document getXMLDocument(Reader reader) throws IOException {return null;}
  public static String getXMLText(org.kxml2.kdom.Node node, boolean trim){return null;}
}
