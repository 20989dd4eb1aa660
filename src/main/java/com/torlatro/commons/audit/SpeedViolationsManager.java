package com.torlatro.commons.audit;

import org.elrovex.core.model.FormIndex;

/**
 * Follows the survey for the speed-violation audits; the audit manager passes each of its own
 * events on to it. T is the same instance type as in AuditManager.
 */
public interface SpeedViolationsManager<T> {

	void onFormIndex(FormIndex index);

	void onSavePoint(T instance, AuditingSavePointExceptionHandler saveExceptionHandler);

	void onSurveyFinished(T instance, boolean isFinalized);

	void onSurveyDiscarded(T instance);

	void setMicAvailable(boolean available);

}
