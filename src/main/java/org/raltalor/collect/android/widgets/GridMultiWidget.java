package org.raltalor.collect.android.widgets;

import android.content.Context;

import com.torlatro.collect.util.SelectChoiceUtils;

import org.elrovex.form.api.FormEntryPrompt;

/**
 * A select-many question with the "compact" appearance: its check boxes in a grid of the given
 * number of columns, or as many as fit.
 */
public class GridMultiWidget extends SelectWidget {

    public GridMultiWidget(Context context, FormEntryPrompt prompt, Integer numColumns) {
        super(context, prompt, SelectChoiceUtils.extractChoices(prompt), false, true);
        addChoices(GridWidget.columns(this, numColumns), true, true);
    }
}
