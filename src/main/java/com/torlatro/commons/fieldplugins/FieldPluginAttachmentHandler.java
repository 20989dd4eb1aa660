package com.torlatro.commons.fieldplugins;

import java.io.IOException;

/**
 * Receives each file of a field plug-in's zip that is not one of its main files (manifest,
 * template, script, style), for example to write it beside the plug-in.
 */
public interface FieldPluginAttachmentHandler {

	void handleAttachment(String name, byte[] content) throws IOException;

}
