package org.raltalor.collect.android.widgets;

import android.content.Context;

import com.torlatro.collect.util.SelectChoiceUtils;

import org.elrovex.form.api.FormEntryPrompt;

/**
 * A select-one question with the "list" appearance: its choices side by side in one row, as a row
 * of a table of such questions. With "list-nolabel" the choices show no labels (a LabelWidget
 * above shows them).
 */
public class ListWidget extends SelectWidget {

    public ListWidget(Context context, FormEntryPrompt prompt, boolean readOnlyOverride) {
        super(context, prompt, SelectChoiceUtils.extractChoices(prompt), readOnlyOverride, false);
        addChoices(Math.max(1, mItems.size()), true, !hasNoLabelAppearance(prompt));
    }

    static boolean hasNoLabelAppearance(FormEntryPrompt prompt) {
        return prompt.getAppearanceHint() != null && prompt.getAppearanceHint().contains("list-nolabel");
    }
}
