package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.text.InputType;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.IntegerData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * An integer question: a field that takes a whole number, with a sign. A secret one hides the
 * digits as they are typed.
 */
public class IntegerWidget extends StringWidget {

    public IntegerWidget(Context context, FormEntryPrompt prompt, boolean readOnlyOverride, boolean secret) {
        super(context, prompt, readOnlyOverride);
        mAnswer.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                | (secret ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0));
    }

    /**
     * Null when nothing, or no whole number that fits an integer, is typed.
     */
    @Override
    public IAnswerData getAnswer() {
        String s = getAnswerString();
        try {
            return s == null ? null : new IntegerData(Integer.parseInt(s));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
