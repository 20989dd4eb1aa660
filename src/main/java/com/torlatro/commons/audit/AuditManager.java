package com.torlatro.commons.audit;

import org.elrovex.core.model.FormIndex;

/**
 * T is the same instance type as in AuditField. onSurveyFinished and onSurveyDiscarded are the
 * points AuditField.finalizeAuditingProcess refers to, and both throw the checked AuditException
 * rather than IOException.
 */
public interface AuditManager<T> {
	
	/**
	 * Returns true if any of the found auditing fields is a text audit field with appearance=choices. Returns false if none are found.
	 */
	boolean activeTextAuditFieldWithChoicesAppearanceExists();
	
	/**
	 * @return The speed violations manager for this platform implementation.
	 */
	SpeedViolationsManager<T> getSpeedViolationsManager();
	
	/**
	 * Called when a new {@link FormIndex} was reached.
	 * @param index The new {@link FormIndex}.
	 */
	void onFormIndex(FormIndex index);

	/**
	 * To be called when the instance is saved at a save point.
	 */
	void onSavePoint(T instance, AuditingSavePointExceptionHandler saveExceptionHandler);
	
	/**
	 * Called if the form is finalized or saved without finalizing.
	 */
	void onSurveyFinished(T instance, boolean isFinalized) throws AuditException;


	/**
	 * Called if the form is discarded.
	 */
	void onSurveyDiscarded(T instance) throws AuditException;

	/**
	 * Whether or not resources for auditing using the audio recording of the microphone are currently available.
	 */
	public void setMicAvailable(boolean available);

}
