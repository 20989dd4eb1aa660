package org.raltalor.collect.android.widgets;

import android.content.Context;

import com.torlatro.collect.android.R;

import org.elrovex.form.api.FormEntryPrompt;

/**
 * An image question whose picture, taken or chosen, a drawing app can annotate.
 */
public class AnnotateWidget extends ImageWidget {

    public AnnotateWidget(Context context, FormEntryPrompt prompt, boolean readOnly) {
        super(context, prompt, readOnly, true, R.string.choose_image, R.string.annotate_image);
    }
}
