package org.raltalor.collect.android.widgets;

import android.content.Context;

import com.torlatro.collect.util.SelectChoiceUtils;

import org.elrovex.form.api.FormEntryPrompt;

/**
 * A select question with the "label" appearance: the labels and images of its choices side by
 * side, the header of "list-nolabel" questions below it. It takes no answer.
 */
public class LabelWidget extends SelectWidget {

    public LabelWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt, SelectChoiceUtils.extractChoices(prompt), true, false);
        addChoices(Math.max(1, mItems.size()), false, true);
    }
}
