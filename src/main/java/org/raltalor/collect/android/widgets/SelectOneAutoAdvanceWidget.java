package org.raltalor.collect.android.widgets;

import android.content.Context;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;

/**
 * A select-one question with the "quick" appearance: picking a choice also moves the form on.
 */
public class SelectOneAutoAdvanceWidget extends SelectOneWidget {

    public SelectOneAutoAdvanceWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
    }

    @Override
    protected void onChoicePicked() {
        ((FormEntryActivity) getContext()).next(true);
    }
}
