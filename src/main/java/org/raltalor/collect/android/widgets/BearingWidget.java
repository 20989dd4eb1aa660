package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torlatro.collect.android.R;
import com.torlatro.collect.util.ToastUtil;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.data.DecimalData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * A compass bearing, in degrees clockwise from magnetic north, read from the device's
 * accelerometer and magnetic field sensors when the user records it.
 */
public class BearingWidget extends QuestionWidget implements SensorEventListener {

    private final SensorManager mSensorManager;
    private final Button mRecordButton;
    private final TextView mAnswerText;
    private float[] mGravity;
    private float[] mGeomagnetic;

    public BearingWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mRecordButton = new Button(context);
        mRecordButton.setId(QuestionWidget.newUniqueId());
        mRecordButton.setText(R.string.record_bearing);
        mRecordButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
        mRecordButton.setVisibility(prompt.isReadOnly() ? View.GONE : View.VISIBLE);
        mRecordButton.setOnClickListener(v -> start());
        addView(mRecordButton, mLayout);
        mAnswerText = new TextView(context);
        mAnswerText.setId(QuestionWidget.newUniqueId());
        mAnswerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
        mAnswerText.setText(prompt.getAnswerText());
        addView(mAnswerText, mLayout);
    }

    private void start() {
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometer == null || magnetometer == null) {
            ToastUtil.showToast(getContext(), R.string.no_compass);
            return;
        }
        mGravity = null;
        mGeomagnetic = null;
        mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * The first reading of both sensors that gives the device's orientation is the answer.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = event.values.clone();
        } else {
            mGeomagnetic = event.values.clone();
        }
        float[] rotation = new float[9];
        if (mGravity != null && mGeomagnetic != null && SensorManager.getRotationMatrix(rotation, null, mGravity, mGeomagnetic)) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotation, orientation);
            mAnswerText.setText(String.valueOf((Math.round(Math.toDegrees(orientation[0]) * 1000) / 1000.0 + 360) % 360));
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public IAnswerData getAnswer() {
        String text = mAnswerText.getText().toString();
        return StringUtils.isBlank(text) ? null : new DecimalData(Double.parseDouble(text));
    }

    @Override
    public void clearAnswer() {
        mAnswerText.setText(null);
    }

    @Override
    public void dispose() {
        mSensorManager.unregisterListener(this);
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
