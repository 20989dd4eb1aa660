/*
 * Resolves a group reference to the label shown for that group, using the application's current
 * form controller, and falls back to the inherited behavior when no controller is loaded. For an
 * empty repeat group it walks a copy of the form from start to end, logging rather than
 * propagating any failure.
 */
package com.torlatro.collect.util;

import android.util.Log;

import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.elrovex.form.GroupReferencesReplacerDefaultImpl;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryController;
import org.raltalor.collect.android.application.Collect;

/**
 * Special case of GroupReferencesReplacerDefaultImpl that replaces a group reference
 * with the label of the referenced group.
 *
 */
public class GroupReferencesLabelReplacer extends GroupReferencesReplacerDefaultImpl {

	public static final String t = "GroupLabelReplacer";

	/**
	 * Finds the form index for the reference and returns the long text of its caption prompt; a
	 * null index also falls through to the superclass value.
	 */
	@Override
	public String getValueForGroup(TreeReference repeatRef) {


		FormController formController = Collect.getInstance().getFormController();
		if(formController != null) {

			try {
				FormIndex formIndex = formController.findIndex(repeatRef);
				if (formIndex != null) {
					return Collect.getInstance().getFormController().getCaptionPrompt(formIndex).getLongText();
				}
			} catch (Exception e) {
				// Any failure during the lookup is rethrown unchecked, naming the last step of the
				// reference.
				throw new RuntimeException("Cannot get title for group: " + repeatRef.getNameLast(), e);
			}
		}

		return super.getValueForGroup(repeatRef);
	}

	@Override
	public void handleEmptyRepeatGroup(TreeReference formControllerRef, TreeReference parentRef) {

		final FormController formController = Collect.getInstance().getFormController();
		if(formController != null) {
			try {
				// step through the whole form on a clone of the controller
				FormController controller = formController.createClone();
				// Stepping starts at the beginning of the form and moves the clone, not
				// formController, through each event with stepToNextEvent(true) until the
				// end-of-form event.
				controller.jumpToIndex(FormIndex.createBeginningOfFormIndex());
				int event = controller.stepToNextEvent(true);
				while(event != FormEntryController.EVENT_END_OF_FORM) {
					event = controller.stepToNextEvent(true);
				}
			} catch (Exception e) {
				// Errors are written to the errors file and the log and are not rethrown, unlike
				// in getValueForGroup.
				SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, Collect.getInstance());
				Log.e(t, e.getMessage(), e);
			}
		}
	}
}
