// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.xform.parse;

import java.io.*;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.XFormReader;
import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Reads an XForm into a FormDef (see XFormReader), and XML documents with namespaces. */
public class XFormParser {
  private final Reader reader;

  public XFormParser(Reader reader){this.reader = reader;}

  /** Bad XML throws IOException; a form the engine cannot read, IllegalArgumentException. */
  public FormDef parse() throws IOException {
    return XFormReader.read(getXMLDocument(reader).getRootElement());
  }

  public static Document getXMLDocument(Reader reader) throws IOException {
    try {
      KXmlParser parser = new KXmlParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
      parser.setInput(reader);
      Document doc = new Document();
      doc.parse(parser);
      return doc;
    } catch (XmlPullParserException e) {
      throw new IOException("Bad XML: " + e.getMessage(), e);
    }
  }

  /** The text directly inside the node. */
  public static String getXMLText(Node node, boolean trim) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < node.getChildCount(); i++) {
      if (node.getType(i) == Node.TEXT) {
        sb.append(node.getText(i));
      }
    }
    return trim ? sb.toString().trim() : sb.toString();
  }
}
