package com.torlatro.collect.common.audit.audio;

import com.torlatro.collect.common.logic.FormController;
import com.torlatro.commons.audit.AuditFieldBinary;

import java.io.File;

/**
 * An audit field whose binary output is an audio recording, and which is told each time a
 * recording stops.
 */
public interface AudioAuditField extends AuditFieldBinary<FormController> {
	
	/**
	 * This method will be called whenever the audio recording stops.
	 * 
	 * @param auditFile
	 *            The recording file that was written.
	 */
	void onRecordingStopped(File auditFile);
}
