package com.torlatro.commons.mail;

import java.io.IOException;

/**
 * An interface to be implemented by classes that create body parts to attach to 
 * email messages.
 */
public interface AttachmentCreator {
	/**
	 * Is it possible to create attachments with this instance
	 * @return <code>true</code> if body parts can be created
	 */
	boolean canCreateAttachments();
	
	/**
	 * Create the body parts and pass them on to the received AttachmentProcessor object
	 * @param attachmentProcessor A class to handle the processing of the newly created 
	 * body parts (for example, to attach them to an email message)
	 */
	void createBodyParts(AttachmentProcessor attachmentProcessor) throws IOException;
}
