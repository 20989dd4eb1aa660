package com.torlatro.commons.audit;

import org.elrovex.core.model.FormIndex;

/**
 * An audit field told of each speed violation: a question left sooner than its minimum time.
 */
public interface AuditFieldSpeed<T> extends AuditField<T> {

	/**
	 * @param answeredCount      How many questions were left too fast so far
	 * @param questionFormIndex  The question left too fast
	 */
	void onSpeedViolated(int answeredCount, FormIndex questionFormIndex);

}
