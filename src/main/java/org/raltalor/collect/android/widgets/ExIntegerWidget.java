package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.text.InputType;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.IntegerData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * A whole number that an external app gives (see ExStringWidget).
 */
public class ExIntegerWidget extends ExStringWidget {

    public ExIntegerWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
    }

    @Override
    protected int inputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
    }

    @Override
    protected IAnswerData toAnswer(String text) {
        return new IntegerData(Integer.parseInt(text.trim()));
    }
}
