package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.torlatro.collect.android.R;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * A barcode read by a barcode scanner app; its text is the answer.
 */
public class BarcodeWidget extends BinaryWidget {

    private static final String BARCODE_INTENT = "com.google.zxing.client.android.SCAN";

    private String mBarcode;

    public BarcodeWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt, false);
        addButton(R.string.get_barcode, v -> startForAnswer(new Intent(BARCODE_INTENT),
                getContext().getString(R.string.barcode_scanner_error)));
        addView(mAnswerText, mLayout);
        setBarcode(prompt.getAnswerText());
    }

    private void setBarcode(String barcode) {
        mBarcode = barcode;
        mAnswerText.setText(barcode);
        mAnswerText.setVisibility(barcode == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Takes the text the scanner returned (SCAN_RESULT); none leaves the answer as it was.
     */
    @Override
    public void setBinaryData(Object answer) {
        cancelWaitingForBinaryData();
        String barcode = answer == null ? null : ((Intent) answer).getStringExtra("SCAN_RESULT");
        if (barcode != null) {
            setBarcode(barcode);
        }
    }

    @Override
    public void clearAnswer() {
        setBarcode(null);
    }

    @Override
    public IAnswerData getAnswer() {
        return mBarcode == null ? null : new StringData(mBarcode);
    }
}
