package org.raltalor.collect.android.widgets;

import android.content.Context;

import com.torlatro.collect.android.R;

import org.elrovex.form.api.FormEntryPrompt;

/**
 * An area walked around with the device: recorded as a line (see GeoTraceWidget) that is closed
 * when the recording stops, its first point repeated at its end.
 */
public class GeoShapeWidget extends GeoTraceWidget {

    public GeoShapeWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt, R.string.record_shape);
    }

    @Override
    protected void stop() {
        super.stop();
        String[] points = mAnswerText.getText().toString().split("; ");
        if (points.length > 2 && !points[0].equals(points[points.length - 1])) {
            setAnswerText(mAnswerText.getText() + "; " + points[0]);
        }
    }
}
