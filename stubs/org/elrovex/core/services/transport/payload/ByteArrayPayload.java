// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.services.transport.payload;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Serialized XML held in memory. */
public class ByteArrayPayload {
  private final byte[] data;
  public ByteArrayPayload(byte[] data){this.data = data;}
  public InputStream getPayloadStream(){return new ByteArrayInputStream(data);}
  public long getLength(){return data.length;}
}
