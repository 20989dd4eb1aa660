package org.raltalor.collect.android.widgets;

import android.content.Context;

import java.util.List;

import org.elrovex.core.model.SelectChoice;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * A select-one question as a list of radio buttons: the prompt's choices, or the given ones.
 */
public class SelectOneWidget extends SelectWidget {

    public SelectOneWidget(Context context, FormEntryPrompt prompt) {
        this(context, prompt, prompt.getSelectChoices());
    }

    public SelectOneWidget(Context context, FormEntryPrompt prompt, List<SelectChoice> choices) {
        super(context, prompt, choices, false, false);
        addChoices(1, true, true);
    }
}
