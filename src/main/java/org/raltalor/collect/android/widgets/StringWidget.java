package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * A text question: one field to type the answer into, holding the current answer. Read-only, it
 * shows the answer and takes no typing.
 */
public class StringWidget extends QuestionWidget {

    protected final EditText mAnswer;
    protected final boolean mReadOnly;

    public StringWidget(Context context, FormEntryPrompt prompt, boolean readOnlyOverride) {
        super(context, prompt);
        mReadOnly = readOnlyOverride || prompt.isReadOnly();

        mAnswer = new EditText(context);
        mAnswer.setId(newUniqueId());
        mAnswer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
        mAnswer.setText(prompt.getAnswerText());
        mAnswer.setEnabled(!mReadOnly);
        addView(mAnswer, mLayout);
    }

    /**
     * The typed text without surrounding blanks; null when there is none.
     */
    protected String getAnswerString() {
        String s = mAnswer.getText().toString().trim();
        return s.isEmpty() ? null : s;
    }

    @Override
    public IAnswerData getAnswer() {
        String s = getAnswerString();
        return s == null ? null : new StringData(s);
    }

    @Override
    public void clearAnswer() {
        mAnswer.setText(null);
    }

    /**
     * Puts the cursor into the field and opens the keyboard, unless the question is read-only.
     */
    @Override
    public void setFocus(Context context) {
        if (mReadOnly) {
            super.setFocus(context);
            return;
        }
        mAnswer.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(mAnswer, 0);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(l);
        mAnswer.setOnLongClickListener(l);
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        mAnswer.cancelLongPress();
    }
}
