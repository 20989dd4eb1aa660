package com.torlatro.commons.mail;

import java.io.IOException;
import java.io.InputStream;

/**
 * An interface to be implemented when processing attachments related to
 * email messages
 */
public interface AttachmentProcessor {
	/**
	 * This method gets called when a new file has been retrieved
	 * @param is The input stream of data (for example (but not limited) to send as an 
	 * email attachment)
	 * @param name The filename of the {@link InputStream}
	 * @param mimeType The MIME type of the {@link InputStream}
	 */
	void onNewAttachment(InputStream is, String name, String mimeType) throws IOException;
}
