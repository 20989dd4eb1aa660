package org.raltalor.collect.android.widgets;

import android.content.Context;

import com.torlatro.collect.util.SelectChoiceUtils;

import org.elrovex.form.api.FormEntryPrompt;

/**
 * A select-one question with the "compact" appearance: its choices (mostly images) in a grid of
 * the given number of columns ("compact-N"); with none given, as many as fit the screen.
 */
public class GridWidget extends SelectWidget {

    public GridWidget(Context context, FormEntryPrompt prompt, int numColumns, boolean readOnlyOverride) {
        super(context, prompt, SelectChoiceUtils.extractChoices(prompt), readOnlyOverride, false);
        addChoices(columns(this, numColumns), true, true);
    }

    /**
     * The given columns, else one per 120 dp of the screen's width.
     */
    static int columns(QuestionWidget widget, Integer numColumns) {
        if (numColumns != null && numColumns > 0) {
            return numColumns;
        }
        return Math.max(1, (int) (widget.getResources().getDisplayMetrics().widthPixels / (120 * widget.getResources().getDisplayMetrics().density)));
    }
}
