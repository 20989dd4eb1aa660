package org.raltalor.collect.android.widgets;

import android.content.Context;

import com.torlatro.collect.util.SelectChoiceUtils;

import org.elrovex.form.api.FormEntryPrompt;

/**
 * A select-many question as a list of check boxes.
 */
public class SelectMultiWidget extends SelectWidget {

    public SelectMultiWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt, SelectChoiceUtils.extractChoices(prompt), false, true);
        addChoices(1, true, true);
    }
}
