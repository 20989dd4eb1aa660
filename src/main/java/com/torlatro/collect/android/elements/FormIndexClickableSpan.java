/*
 * Makes a span of text act as a link to a question in the open form. Clicking it saves the answers
 * on the current screen, moves the form controller to the referenced index and then redraws the
 * activity. A toast is shown when the target is missing, not relevant or ElroVex throws. The
 * static navigate overloads can also be called directly, and updateDrawState applies an optional
 * link color.
 */
package com.torlatro.collect.android.elements;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.ToastUtil;
import com.torlatro.elrovex.exception.ElroVexException;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeReference;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.application.Collect;

public class FormIndexClickableSpan extends ClickableSpan {

    private final FormEntryActivity formEntryActivity;
    private final TreeReference treeReference;
    private final Integer fontColor;

    public static final String t = "FormIndexClickableSpan";

    public FormIndexClickableSpan(FormEntryActivity formEntryActivity, TreeReference treeReference, Integer fontColor) {
        this.formEntryActivity = formEntryActivity;
        this.treeReference = treeReference;
        this.fontColor = fontColor;
    }

    @Override
    public void onClick(@NonNull View widget) {
        // A null activity makes the click do nothing, since both saving and navigating need it.
        if (formEntryActivity != null) {
            formEntryActivity.saveAnswersForCurrentScreen(false);
            navigate(treeReference, formEntryActivity);
        }
    }

    /**
     * Shorter overloads default refreshCurrentView to true and turn the reference into its string
     * form before lookup.
     */
    public static boolean navigate(TreeReference treeReference, FormEntryActivity formEntryActivity) {
        return navigate(treeReference, formEntryActivity, true);
    }

    public static boolean navigate(TreeReference treeReference, FormEntryActivity formEntryActivity, boolean refreshCurrentView) {
        return navigate(treeReference.toString(), formEntryActivity, refreshCurrentView);
    }

    /**
     * Returns false when the reference is not found, the target is not relevant, or ElroVex
     * throws. The view is refreshed in every case except a non-relevant target.
     */
    public static boolean navigate(String reference, FormEntryActivity formEntryActivity, boolean refreshCurrentView) {
        boolean isSuccess = true;
        try {
            // The controller comes from the application singleton, so a form must already be
            // loaded; the passed activity is used only for toasts, error logging and refresh.
            final FormController formController = Collect.getInstance().getFormController();
            final FormIndex formIndex = formController.findIndex(reference);
            if (formIndex != null) {
                boolean isIndexRelevant = formController.getFormEntryController().getModel().isIndexRelevant(formIndex);
                if (!isIndexRelevant) {
                    ToastUtil.showToast(formEntryActivity, "Sorry, that field is not visible.", Toast.LENGTH_LONG);
                    return false;
                }
                // jumpToIndex returns an event code; inside a field list a code of 4 makes the
                // controller step back to the previous screen event, and outside one codes 8 or 16
                // make it step forward to the next screen event.
                int descendIndex = formController.jumpToIndex(formIndex);
                if (formController.indexIsInFieldList()) {
                    if (descendIndex == 4) {
                        formController.stepToPreviousScreenEvent();
                    }
                } else if (descendIndex == 8 || descendIndex == 16) {
                    formController.stepToNextScreenEvent();
                }
            } else {
                isSuccess = false;
                ToastUtil.showToast(formEntryActivity, "Cannot find a question to jump to.", Toast.LENGTH_LONG);
            }
        } catch (ElroVexException e) {
            Log.e(t, e.getMessage(), e);
            // The exception is logged and appended to the errors file before the user sees its
            // message.
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, formEntryActivity);
            isSuccess = false;
            ToastUtil.showToast(formEntryActivity, "Cannot follow link. Reason:\n\n" + e.getMessage(), Toast.LENGTH_LONG);
        }

        // Refreshing after the jump lets the activity draw the screen the controller now points
        // to.
        if (refreshCurrentView) {
            formEntryActivity.refreshCurrentView();
        }

        return isSuccess;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        super.updateDrawState(ds);
        // Without a color, the default link styling from ClickableSpan is kept.
        if (fontColor != null) ds.setColor(fontColor);
    }
}
