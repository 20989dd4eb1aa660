package org.raltalor.collect.android.widgets;

import android.content.Context;

import org.elrovex.form.api.FormEntryPrompt;

/**
 * A select-one question with the "quick" appearance: picking a choice also moves the form on.
 */
public class SelectOneAutoAdvanceWidget extends SelectOneWidget {

    public SelectOneAutoAdvanceWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
    }
}
