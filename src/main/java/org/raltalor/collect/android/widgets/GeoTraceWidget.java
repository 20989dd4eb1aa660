package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.location.Location;

import com.torlatro.collect.android.R;

import org.elrovex.core.model.data.GeoShapeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.UncastData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * A line walked with the device: while recording, each location from the app's location service
 * is added; the points, separated by ";", are the answer.
 */
public class GeoTraceWidget extends GeoPointWidget {

    public GeoTraceWidget(Context context, FormEntryPrompt prompt) {
        this(context, prompt, R.string.record_trace);
    }

    protected GeoTraceWidget(Context context, FormEntryPrompt prompt, int recordLabel) {
        super(context, prompt, recordLabel);
    }

    /**
     * A new recording starts a new line.
     */
    @Override
    protected void start() {
        setAnswerText(null);
        super.start();
    }

    @Override
    public void onLocationChanged(Location location) {
        String points = mAnswerText.getText().toString();
        setAnswerText((points.isEmpty() ? "" : points + "; ") + toPointText(location));
    }

    @Override
    protected IAnswerData toAnswer(String text) {
        return new GeoShapeData().cast(new UncastData(text));
    }
}
