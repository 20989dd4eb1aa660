package org.raltalor.collect.android.widgets;

import android.content.Context;

import com.torlatro.collect.android.R;

import org.elrovex.form.api.FormEntryPrompt;

/**
 * A sketch drawn in a drawing app.
 */
public class DrawWidget extends ImageWidget {

    public DrawWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt, false, false, 0, R.string.draw_image);
    }
}
