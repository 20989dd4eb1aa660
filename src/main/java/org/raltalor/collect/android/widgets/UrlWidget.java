package org.raltalor.collect.android.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.torlatro.collect.android.R;
import com.torlatro.collect.util.ToastUtil;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * A URL question: a button opening the question's web address (its value) in a browser. The value
 * comes from the form, not from the user, so it stays as it is.
 */
public class UrlWidget extends QuestionWidget {

    private final Button mOpenButton;

    public UrlWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        final String url = prompt.getAnswerText();
        mOpenButton = new Button(context);
        mOpenButton.setId(newUniqueId());
        mOpenButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
        mOpenButton.setText(context.getString(R.string.click_to_web, url == null ? "" : url));
        mOpenButton.setEnabled(url != null);
        mOpenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    ToastUtil.showToast(getContext(), getContext().getString(R.string.activity_not_found, "open " + url), Toast.LENGTH_SHORT);
                }
            }
        });
        addView(mOpenButton, mLayout);
    }

    @Override
    public IAnswerData getAnswer() {
        return mPrompt.getAnswerValue();
    }

    /**
     * The address is the form's, not an answer: nothing to clear.
     */
    @Override
    public void clearAnswer() {
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(l);
        mOpenButton.setOnLongClickListener(l);
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        mOpenButton.cancelLongPress();
    }
}
