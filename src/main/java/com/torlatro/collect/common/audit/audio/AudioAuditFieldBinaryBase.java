package com.torlatro.collect.common.audit.audio;

import com.torlatro.collect.common.audit.AuditFieldBinaryBase;
import com.torlatro.collect.common.logic.FormController;

import org.elrovex.core.model.instance.TreeElement;

/**
 * Base for audio audit fields. Recordings may be .m4a or .3gpp, and each extension includes its
 * leading dot.
 */
public abstract class AudioAuditFieldBinaryBase extends AuditFieldBinaryBase implements AudioAuditField {
	
	public AudioAuditFieldBinaryBase(TreeElement element, FormController formController, boolean continueAfterValidation) {
		super(element, formController, continueAfterValidation);
	}

	@Override
	protected String[] getAllSupportedExtensions() {
		return new String[] {".m4a", ".3gpp"};
	}
}
