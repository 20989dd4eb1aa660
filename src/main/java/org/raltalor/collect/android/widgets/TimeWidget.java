package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * A time question: a time picker showing the answer, or now while there is none. The answer is
 * the picked hour and minute; a read-only picker can't be changed.
 */
public class TimeWidget extends QuestionWidget {

    private final TimePicker mTimePicker;
    private boolean mNullAnswer;

    public TimeWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        mTimePicker = newTimePicker(this, prompt, new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hour, int minute) {
                mNullAnswer = false;
            }
        });
        mNullAnswer = prompt.getAnswerValue() == null;
    }

    /**
     * Adds a picker set to the time of the prompt's answer (else now), disabled when read-only.
     */
    @SuppressWarnings("deprecation")
    static TimePicker newTimePicker(QuestionWidget widget, FormEntryPrompt prompt, TimePicker.OnTimeChangedListener listener) {
        Calendar c = DateWidget.answerCalendar(prompt);
        TimePicker picker = new TimePicker(widget.getContext());
        picker.setId(newUniqueId());
        picker.setIs24HourView(DateFormat.is24HourFormat(widget.getContext()));
        picker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(c.get(Calendar.MINUTE));
        picker.setOnTimeChangedListener(listener);
        picker.setEnabled(!prompt.isReadOnly());
        widget.addView(picker, widget.mLayout);
        return picker;
    }

    /**
     * Sets the picked hour and minute on the calendar, with no seconds.
     */
    @SuppressWarnings("deprecation")
    static Calendar setTime(Calendar c, TimePicker picker) {
        c.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
        c.set(Calendar.MINUTE, picker.getCurrentMinute());
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    @Override
    public IAnswerData getAnswer() {
        if (mNullAnswer) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        return new TimeData(setTime(c, mTimePicker).getTime());
    }

    @Override
    @SuppressWarnings("deprecation")
    public void clearAnswer() {
        Calendar now = Calendar.getInstance();
        mTimePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(now.get(Calendar.MINUTE));
        mNullAnswer = true;
    }
}
