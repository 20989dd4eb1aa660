package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * A date question: a date picker showing the answer, or today while there is none. The answer is
 * the picked day; a read-only picker can't be changed.
 */
public class DateWidget extends QuestionWidget {

    private final DatePicker mDatePicker;
    private boolean mNullAnswer;

    public DateWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        mDatePicker = newDatePicker(this, prompt, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day) {
                mNullAnswer = false;
            }
        });
        mNullAnswer = prompt.getAnswerValue() == null;
    }

    /**
     * Adds a picker set to the day of the prompt's answer (else today), disabled when read-only.
     */
    static DatePicker newDatePicker(QuestionWidget widget, FormEntryPrompt prompt, DatePicker.OnDateChangedListener listener) {
        Calendar c = answerCalendar(prompt);
        DatePicker picker = new DatePicker(widget.getContext());
        picker.setId(newUniqueId());
        picker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), listener);
        picker.setEnabled(!prompt.isReadOnly());
        widget.addView(picker, widget.mLayout);
        return picker;
    }

    /**
     * The prompt's date answer, else now.
     */
    static Calendar answerCalendar(FormEntryPrompt prompt) {
        Calendar c = Calendar.getInstance();
        if (prompt.getAnswerValue() != null) {
            c.setTime((Date) prompt.getAnswerValue().getValue());
        }
        return c;
    }

    @Override
    public IAnswerData getAnswer() {
        if (mNullAnswer) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
        return new DateData(c.getTime());
    }

    @Override
    public void clearAnswer() {
        Calendar now = Calendar.getInstance();
        mDatePicker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        mNullAnswer = true;
    }
}
