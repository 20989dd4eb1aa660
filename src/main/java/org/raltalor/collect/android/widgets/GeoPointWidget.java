package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torlatro.collect.android.R;
import com.torlatro.collect.util.Utils;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.data.GeoPointData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.UncastData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.application.Collect;

/**
 * A location from the app's location service: once recording, the first fix whose accuracy meets
 * the question's threshold (its accuracyThreshold, else the workspace's default) is the answer,
 * "latitude longitude altitude accuracy".
 */
public class GeoPointWidget extends QuestionWidget implements LocationListener {

    private final int mRecordLabel;
    private final double mAccuracyThreshold;
    protected final Button mRecordButton;
    protected final TextView mStatusText;
    protected final TextView mAnswerText;
    protected boolean mRecording = false;

    public GeoPointWidget(Context context, FormEntryPrompt prompt) {
        this(context, prompt, R.string.record_location);
    }

    protected GeoPointWidget(Context context, FormEntryPrompt prompt, int recordLabel) {
        super(context, prompt);
        mRecordLabel = recordLabel;
        mAccuracyThreshold = Utils.getAccuracyThreshold(prompt);
        mRecordButton = new Button(context);
        mRecordButton.setId(QuestionWidget.newUniqueId());
        mRecordButton.setText(recordLabel);
        mRecordButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
        mRecordButton.setVisibility(prompt.isReadOnly() ? View.GONE : View.VISIBLE);
        mRecordButton.setOnClickListener(v -> {
            if (mRecording) {
                stop();
            } else {
                start();
            }
        });
        addView(mRecordButton, mLayout);
        mStatusText = new TextView(context);
        mStatusText.setId(QuestionWidget.newUniqueId());
        mStatusText.setVisibility(View.GONE);
        addView(mStatusText, mLayout);
        mAnswerText = new TextView(context);
        mAnswerText.setId(QuestionWidget.newUniqueId());
        mAnswerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
        addView(mAnswerText, mLayout);
        setAnswerText(prompt.getAnswerText());
    }

    protected void start() {
        mRecording = true;
        mRecordButton.setText(R.string.stop_recording);
        Collect.getInstance().getLocationService().requestLocationUpdates(this);
    }

    protected void stop() {
        mRecording = false;
        mRecordButton.setText(mRecordLabel);
        mStatusText.setVisibility(View.GONE);
        Collect.getInstance().getLocationService().removeLocationUpdates(this);
    }

    protected void setAnswerText(String text) {
        mAnswerText.setText(text);
        mAnswerText.setVisibility(StringUtils.isBlank(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * The location as a point's text: "latitude longitude altitude accuracy".
     */
    protected static String toPointText(Location location) {
        return new GeoPointData(new double[]{location.getLatitude(), location.getLongitude(),
                location.getAltitude(), location.getAccuracy()}).getDisplayText();
    }

    @Override
    public void onLocationChanged(Location location) {
        mStatusText.setText(getContext().getString(R.string.location_accuracy, location.getAccuracy(), mAccuracyThreshold));
        mStatusText.setVisibility(View.VISIBLE);
        if (location.getAccuracy() <= mAccuracyThreshold) {
            setAnswerText(toPointText(location));
            stop();
        }
    }

    /**
     * The answer for the text shown.
     */
    protected IAnswerData toAnswer(String text) {
        return new GeoPointData().cast(new UncastData(text));
    }

    @Override
    public IAnswerData getAnswer() {
        String text = mAnswerText.getText().toString();
        return StringUtils.isBlank(text) ? null : toAnswer(text);
    }

    @Override
    public void clearAnswer() {
        setAnswerText(null);
    }

    @Override
    public void dispose() {
        if (mRecording) {
            stop();
        }
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(l);
        mRecordButton.setOnLongClickListener(l);
        mAnswerText.setOnLongClickListener(l);
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        mRecordButton.cancelLongPress();
        mAnswerText.cancelLongPress();
    }
}
