/*
 * Common contract for a question widget: BaseODKView reads getPrompt() for the FormIndex and bound
 * reference and getAnswer() for the value, and calls clearAnswer() when the page holds a lone
 * editable widget.
 */
package com.torlatro.collect.common.widgets;

import android.content.Context;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;

public interface Widget {

    void onScreenReady();

    void cancelLongPress();

    void clearAnswer();

    void dispose();

    IAnswerData getAnswer();

    FormEntryPrompt getPrompt();

    void setFocus(Context context);

    boolean isDefaultConstraintMessageDisabled();

    boolean isDefaultRequiredMessageDisabled();

    void handleConstraintMessage(String message);

    void handleRequiredMessage(String message);

    void handleOrientationChange();

    void render();

    boolean shouldRenderInFullScreen();

}
