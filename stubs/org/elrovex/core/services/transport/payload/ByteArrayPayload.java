// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.services.transport.payload;
public class ByteArrayPayload { public java.io.InputStream getPayloadStream(){return null;} public long getLength(){return 0;} }
