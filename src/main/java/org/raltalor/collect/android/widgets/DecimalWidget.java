package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.text.InputType;

import org.elrovex.core.model.data.DecimalData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * A decimal question: a field that takes a number with a sign and a decimal point. A secret one
 * hides the digits as they are typed.
 */
public class DecimalWidget extends StringWidget {

    public DecimalWidget(Context context, FormEntryPrompt prompt, boolean readOnlyOverride, boolean secret) {
        super(context, prompt, readOnlyOverride);
        mAnswer.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | (secret ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0));
    }

    /**
     * Null when nothing, or no number, is typed.
     */
    @Override
    public IAnswerData getAnswer() {
        String s = getAnswerString();
        try {
            return s == null ? null : new DecimalData(Double.parseDouble(s));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
