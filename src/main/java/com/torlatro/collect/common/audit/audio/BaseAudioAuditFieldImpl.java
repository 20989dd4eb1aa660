package com.torlatro.collect.common.audit.audio;

import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.common.utils.BaseFormUtils;
import com.torlatro.commons.audit.AuditConstants;
import com.torlatro.commons.utils.AppearanceUtils;
import com.torlatro.commons.utils.SharedUtils;

import java.util.Timer;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * Implements the common logic of the audio audit field: start and end
 * configuration, timer and field matching.
 *
 */
public class BaseAudioAuditFieldImpl {

	/**
	 * Depending on whether each parameter is timed, at most one of startSeconds and startField is
	 * set. The same holds for duration and endField.
	 */
	private final Integer startSeconds;
	private final String startField;
	private final Integer duration;
	private final String endField;
	private int durationAtStartOfSession;

	private Timer timer;

	public BaseAudioAuditFieldImpl(TreeElement fieldElement) {
		// The Timer's background thread is named after the field.
		timer = new Timer("Audit timer for " + fieldElement.getName());

		String startParameter = AppearanceUtils.getAuditPropertyValueAsString(fieldElement, "s");
		if (BaseFormUtils.isTimedParameter(startParameter)) {
			startSeconds = BaseFormUtils.getStartDelayInSeconds(startParameter, AuditConstants.DEFAULT_START_DELAY);
			startField = null;
		} else {
			startSeconds = null;
			startField = startParameter;
		}

		String durationParameter = AppearanceUtils.getAuditPropertyValueAsString(fieldElement, "d");
		if (BaseFormUtils.isTimedParameter(durationParameter)) {
			// Uses 300 when no value is given.
			duration = BaseFormUtils.getStartDelayInSeconds(durationParameter, AuditConstants.DEFAULT_DURATION);
			endField = null;
		} else {
			duration = null;
			endField = durationParameter;
		}
	}

	/**
	 * Stops at the first null prompt and returns false, even if a later prompt would match.
	 */
	public boolean isFieldInFieldListGroup(FormIndex questionIndex, String startField, FormController formController) {
		if (!formController.groupIsFieldList(questionIndex)) {
			return false;
		}

		for (FormEntryPrompt question : formController.getQuestionPrompts(questionIndex)) {
			if (question == null) {
				return false;
			}

			String possibleFieldName = SharedUtils.getFieldNameForAuditing(question.getIndex());

			if (hasReachedOnConfiguredField(possibleFieldName, startField)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The match ignores case and accepts the whole name or a suffix after a slash. Example:
	 * "/data/g/Consent" matches "consent", but "/data/g/noconsent" does not. Null arguments throw.
	 */
	public boolean hasReachedOnConfiguredField(String currentField, String configuredField) {
		currentField = currentField.toLowerCase();
		configuredField = configuredField.toLowerCase();

		return currentField.equals(configuredField) || currentField.endsWith("/" + configuredField);
	}

	public Integer getDuration() {
		return duration;
	}

	public int getDurationAtStartOfSession() {
		return durationAtStartOfSession;
	}

	public String getEndField() {
		return endField;
	}

	public int getPriority() {
		return 1;
	}

	public String getStartField() {
		return startField;
	}

	public Integer getStartSeconds() {
		return startSeconds;
	}

	public Timer getTimer() {
		return timer;
	}

	public boolean isStartParameterTimeBased() {
		return startSeconds != null;
	}

	/**
	 * Only stores the value; nothing is written out.
	 */
	public void logPreviousDuration(int durationAtStartOfSession) {
		this.durationAtStartOfSession = durationAtStartOfSession;
	}
}
