package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.text.InputType;

import com.torlatro.collect.common.external.BaseExternalAppsUtils;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * A decimal number that an external app gives (see ExStringWidget).
 */
public class ExDecimalWidget extends ExStringWidget {

    public ExDecimalWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
    }

    @Override
    protected int inputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }

    @Override
    protected IAnswerData toAnswer(Object value) {
        return BaseExternalAppsUtils.asDecimalData(value);
    }
}
