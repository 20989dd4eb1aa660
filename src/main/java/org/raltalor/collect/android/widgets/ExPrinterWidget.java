package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.Intent;

import com.torlatro.collect.android.R;

import org.elrovex.form.api.FormEntryPrompt;

/**
 * Sends the question's answer (usually calculated) as "value", with the parameters of its
 * appearance "ex:action(...)", to a printing app; the answer stays as it is.
 */
public class ExPrinterWidget extends ExStringWidget {

    public ExPrinterWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        mLaunchButton.setText(R.string.print);
        // the answer printed is often calculated, and can be printed however it is given
        mLaunchButton.setVisibility(VISIBLE);
        mLaunchButton.setOnClickListener(v -> {
            Intent i = externalIntent();
            if (i != null) {
                startForAnswer(i, noApp(R.string.print));
            }
        });
    }

    /**
     * Nothing the printing app hands back changes the answer.
     */
    @Override
    public void setBinaryData(Object answer) {
        cancelWaitingForBinaryData();
    }
}
