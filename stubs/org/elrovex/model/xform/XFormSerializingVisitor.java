// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.model.xform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.IDataReference;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.services.transport.payload.ByteArrayPayload;
import org.kxml2.io.KXmlSerializer;

import com.torlatro.elrovex.form.Manifest;

/**
 * Writes an instance, or the subtree a submission names, as XML (node attributes included), and
 * lists in its manifest the file names the binary answers hold.
 */
public class XFormSerializingVisitor {
  private final Manifest manifest = new Manifest();

  public XFormSerializingVisitor(){}
  public Manifest getManifest(){return manifest;}

  public ByteArrayPayload createSerializedPayload(FormInstance instance) {
    return createSerializedPayload(instance, null);
  }

  public ByteArrayPayload createSerializedPayload(FormInstance instance, IDataReference ref) {
    return new ByteArrayPayload(serializeInstance(instance, ref));
  }

  /** ref null: the whole instance. */
  public byte[] serializeInstance(FormInstance instance, IDataReference ref) {
    TreeElement node = ref == null ? instance.getRoot() : instance.resolveReference(ref);
    addBinaries(node);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      KXmlSerializer out = new KXmlSerializer();
      out.setOutput(bytes, "UTF-8");
      out.startDocument("UTF-8", null);
      node.writeXml(out);
      out.endDocument();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return bytes.toByteArray();
  }

  private void addBinaries(TreeElement node) {
    if (node.getDataType() == Constants.DATATYPE_BINARY && node.getValue() != null) {
      manifest.addBinary(node.getValue().getDisplayText(), "");
    }
    for (int i = 0; i < node.getNumChildren(); i++) {
      addBinaries(node.getChildAt(i));
    }
  }
}
