package com.torlatro.commons.audit;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import org.elrovex.core.model.data.IAnswerData;

/**
 * Definition of binary auditing fields that hold information in a binary file.
 * 
 */
public interface AuditFieldBinary<T> extends AuditField<T> {
	File createTargetFile();
	void updateExistingAnswer(T instance, IAnswerData aData);
	void onSavePoint(T instance) throws IOException;
	int getPriority();
	/**
	 * Returned as a float, matching AuditConstants.DEFAULT_PERCENTAGE of 100f, so fractional
	 * values are possible.
	 */
	float getPercentage();
	void setResourcesAvailable(boolean resourcesAvailable);
	Pattern getFilenamePattern();
}
