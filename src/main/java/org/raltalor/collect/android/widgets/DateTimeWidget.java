package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * A date and time question: a date picker and a time picker showing the answer, or now while
 * there is none. A read-only pair can't be changed.
 */
public class DateTimeWidget extends QuestionWidget {

    private final DatePicker mDatePicker;
    private final TimePicker mTimePicker;
    private boolean mNullAnswer;

    public DateTimeWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        mDatePicker = DateWidget.newDatePicker(this, prompt, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day) {
                mNullAnswer = false;
            }
        });
        mTimePicker = TimeWidget.newTimePicker(this, prompt, new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hour, int minute) {
                mNullAnswer = false;
            }
        });
        mNullAnswer = prompt.getAnswerValue() == null;
    }

    @Override
    public IAnswerData getAnswer() {
        if (mNullAnswer) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
        return new DateTimeData(TimeWidget.setTime(c, mTimePicker).getTime());
    }

    @Override
    @SuppressWarnings("deprecation")
    public void clearAnswer() {
        Calendar now = Calendar.getInstance();
        mDatePicker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        mTimePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(now.get(Calendar.MINUTE));
        mNullAnswer = true;
    }
}
