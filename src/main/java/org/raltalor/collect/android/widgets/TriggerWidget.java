package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.widget.CheckBox;

import com.torlatro.collect.android.R;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * An acknowledge (trigger) question: an "OK" box to check; checked, the answer is "OK".
 */
public class TriggerWidget extends QuestionWidget {

    private static final String OK = "OK";

    private final CheckBox mTrigger;

    public TriggerWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        mTrigger = new CheckBox(context);
        mTrigger.setId(newUniqueId());
        mTrigger.setText(R.string.ok);
        mTrigger.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
        mTrigger.setChecked(OK.equals(prompt.getAnswerText()));
        mTrigger.setEnabled(!prompt.isReadOnly());
        addView(mTrigger, mLayout);
    }

    @Override
    public IAnswerData getAnswer() {
        return mTrigger.isChecked() ? new StringData(OK) : null;
    }

    @Override
    public void clearAnswer() {
        mTrigger.setChecked(false);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(l);
        mTrigger.setOnLongClickListener(l);
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        mTrigger.cancelLongPress();
    }
}
