package org.raltalor.collect.android.widgets;

import android.content.Context;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * A question whose choices are an itemset: radio buttons of the prompt's itemset choices, filtered
 * for its position. A text question keeps the picked value as text.
 */
public class ItemsetWidget extends SelectWidget {

    public ItemsetWidget(Context context, FormEntryPrompt prompt, boolean readOnlyOverride) {
        super(context, prompt, prompt.getSelectChoices(), readOnlyOverride, false);
        addChoices(1, true, true);
    }

    @Override
    public IAnswerData getAnswer() {
        IAnswerData answer = super.getAnswer();
        if (answer != null && mPrompt.getDataType() == Constants.DATATYPE_TEXT) {
            return new StringData(((SelectOneData) answer).getDisplayText());
        }
        return answer;
    }
}
