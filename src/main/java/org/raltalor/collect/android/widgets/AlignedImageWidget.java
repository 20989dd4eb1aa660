package org.raltalor.collect.android.widgets;

import android.content.Context;

import org.elrovex.form.api.FormEntryPrompt;

/**
 * A picture that only a camera app takes (an aligned capture has no chooser).
 */
public class AlignedImageWidget extends ImageWidget {

    public AlignedImageWidget(Context context, FormEntryPrompt prompt, boolean readOnly) {
        super(context, prompt, readOnly, true, 0, 0);
    }
}
