/*
 * Supplies files as email attachments. canCreateAttachments reports whether at least one given
 * file exists, and createBodyParts opens each existing file in order and hands its stream, name
 * and guessed content type to the processor.
 */
package com.torlatro.commons.mail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.activation.FileTypeMap;

import org.apache.commons.io.IOUtils;

/**
 * A simple file based implementation of the {@link AttachmentCreator} interface
 */
public class AttachmentCreatorFileImpl implements AttachmentCreator {
	private File[] attachments;

	/**
	 * Ctor
	 * @param attachments files to attach
	 */
	public AttachmentCreatorFileImpl(File...attachments) {
		this.attachments = attachments;
	}
	
	@Override
	public boolean canCreateAttachments() {
		if (attachments != null && attachments.length != 0) {
			for (File attachment : attachments) {
				// Null entries and missing files are skipped, so an array like {null,
				// existingFile} still returns true.
				if (attachment != null && attachment.exists()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void createBodyParts(AttachmentProcessor attachmentProcessor) throws IOException {
		if (attachments != null && attachments.length != 0) {
			for (File attachment : attachments) {
				if (attachment != null && attachment.exists()) {
					FileInputStream is = null;
					try {
						is = new FileInputStream(attachment);
						attachmentProcessor.onNewAttachment(is, attachment.getName(), 
								FileTypeMap.getDefaultFileTypeMap().getContentType(attachment));
					} finally {
						// Closed right after the callback returns, so the processor must finish
						// reading the stream before it returns.
						IOUtils.closeQuietly(is);
					}
				}
			}
		}
	}

}
