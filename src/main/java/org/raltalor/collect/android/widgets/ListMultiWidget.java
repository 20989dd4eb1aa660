package org.raltalor.collect.android.widgets;

import android.content.Context;

import com.torlatro.collect.util.SelectChoiceUtils;

import org.elrovex.form.api.FormEntryPrompt;

/**
 * A select-many question with the "list" appearance: its check boxes side by side in one row;
 * with "list-nolabel", without labels.
 */
public class ListMultiWidget extends SelectWidget {

    public ListMultiWidget(Context context, FormEntryPrompt prompt, boolean readOnlyOverride) {
        super(context, prompt, SelectChoiceUtils.extractChoices(prompt), readOnlyOverride, true);
        addChoices(Math.max(1, mItems.size()), true, !ListWidget.hasNoLabelAppearance(prompt));
    }
}
