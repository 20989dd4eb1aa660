package org.raltalor.collect.android.widgets;

import android.content.Context;

import com.torlatro.collect.util.SelectChoiceUtils;

import java.util.List;

import org.elrovex.core.model.SelectChoice;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * A select-one question as a list of radio buttons: the prompt's choices (with a search() or
 * randomized() appearance applied), or the given ones.
 */
public class SelectOneWidget extends SelectWidget {

    public SelectOneWidget(Context context, FormEntryPrompt prompt) {
        this(context, prompt, SelectChoiceUtils.extractChoices(prompt));
    }

    public SelectOneWidget(Context context, FormEntryPrompt prompt, List<SelectChoice> choices) {
        super(context, prompt, choices, false, false);
        addChoices(1, true, true);
    }
}
