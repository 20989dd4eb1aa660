/*
 * Contract for one audit field bound to an instance type T: it exposes its TreeElement, keeps an
 * active flag, reacts to form indexes being activated and deactivated, and finalizes auditing when
 * the survey ends.
 */
package com.torlatro.commons.audit;

import java.io.IOException;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;

public interface AuditField<T> {
	TreeElement getAuditElement(); 
	boolean canResumeOnEdit(T instance);
	void surveyStarted();
	void onFormIndexActivated(FormIndex index) throws IOException;
	void onFormIndexDeactivated(FormIndex index);
	boolean isActive();
	void setActive(boolean active);
	/**
	 * See {@link AuditManager#onSurveyDiscarded(Object)} and 
	 * {@link AuditManager#onSurveyFinished(Object, boolean)}.
	 */
	void finalizeAuditingProcess(T instance, boolean finalizeFlag, boolean finalizeFlagAssignedByFieldApp) throws IOException;
}
