package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torlatro.collect.android.R;
import com.torlatro.collect.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.application.Collect;

/**
 * A question answered by another app: a button sends the intent the question asks for, the
 * question waits for the result, and the form screen hands the result (the Intent the other app
 * returned, null if it returned none) to setBinaryData.
 */
public abstract class BinaryWidget extends QuestionWidget implements IBinaryWidget {

    // request code of the answers from other apps (22 is the file chooser, 23 the field plug-ins)
    private static final int REQUEST_ANSWER = 24;

    protected final boolean mReadOnly;
    protected final TextView mAnswerText;
    private final List<Button> mButtons = new ArrayList<Button>();

    public BinaryWidget(Context context, FormEntryPrompt prompt, boolean readOnly) {
        super(context, prompt);
        mReadOnly = readOnly || prompt.isReadOnly();
        mAnswerText = new TextView(context);
        mAnswerText.setId(QuestionWidget.newUniqueId());
        mAnswerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
    }

    /**
     * A button that does the action on a click; it is hidden when the question is read-only.
     */
    protected Button addButton(int label, OnClickListener action) {
        Button button = new Button(getContext());
        button.setId(QuestionWidget.newUniqueId());
        button.setText(label);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
        button.setOnClickListener(action);
        button.setVisibility(mReadOnly ? View.GONE : View.VISIBLE);
        addView(button, mLayout);
        mButtons.add(button);
        return button;
    }

    /**
     * Asks another app for the answer; false, showing the message, when no app is there.
     */
    protected boolean startForAnswer(Intent intent, String noAppMessage) {
        Collect.getInstance().getActivityLogger().logInstanceAction(this, "startForAnswer",
                intent.getAction(), mPrompt.getIndex());
        Collect.getInstance().getFormController().setIndexWaitingForData(mPrompt.getIndex());
        try {
            ((Activity) getContext()).startActivityForResult(intent, REQUEST_ANSWER);
            return true;
        } catch (ActivityNotFoundException e) {
            Collect.getInstance().getFormController().setIndexWaitingForData(null);
            ToastUtil.showToast(getContext(), noAppMessage, 0);
            return false;
        }
    }

    /**
     * The message that no app was found to do what the button says.
     */
    protected String noApp(int label) {
        return getContext().getString(R.string.activity_not_found, getContext().getString(label).toLowerCase());
    }

    @Override
    public boolean isWaitingForBinaryData() {
        return mPrompt.getIndex().equals(Collect.getInstance().getFormController().getIndexWaitingForData());
    }

    @Override
    public void cancelWaitingForBinaryData() {
        Collect.getInstance().getFormController().setIndexWaitingForData(null);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(l);
        mAnswerText.setOnLongClickListener(l);
        for (Button button : mButtons) {
            button.setOnLongClickListener(l);
        }
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        mAnswerText.cancelLongPress();
        for (Button button : mButtons) {
            button.cancelLongPress();
        }
    }
}
