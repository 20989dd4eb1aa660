package org.raltalor.collect.android.widgets;

import android.content.Context;

import com.torlatro.collect.android.R;

import org.elrovex.form.api.FormEntryPrompt;

/**
 * A signature drawn in a drawing app.
 */
public class SignatureWidget extends ImageWidget {

    public SignatureWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt, false, false, 0, R.string.gather_signature);
    }
}
