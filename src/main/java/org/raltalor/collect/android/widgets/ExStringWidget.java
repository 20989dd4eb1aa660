package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;

import com.torlatro.collect.android.R;
import com.torlatro.collect.common.external.BaseExternalAppsUtils;
import com.torlatro.collect.util.ToastUtil;
import com.torlatro.commons.utils.AppearanceUtils;

import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.external.ExternalAppsUtils;

/**
 * A text that the external app of the appearance "ex:action(name=value, ...)" gives: it is sent the
 * parameters, evaluated in the form by ExternalAppsUtils, and the current answer as "value", and
 * hands the answer back as "value". The text can be typed only when no app is there to give it.
 */
public class ExStringWidget extends BinaryWidget {

    protected final EditText mAnswer;
    protected final Button mLaunchButton;

    public ExStringWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt, false);
        mLaunchButton = addButton(R.string.launch_app, v -> launch());
        mAnswer = new EditText(context);
        mAnswer.setId(QuestionWidget.newUniqueId());
        mAnswer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
        mAnswer.setInputType(inputType());
        mAnswer.setText(prompt.getAnswerText());
        mAnswer.setEnabled(false);
        addView(mAnswer, mLayout);
    }

    protected int inputType() {
        return InputType.TYPE_CLASS_TEXT;
    }

    /**
     * The intent of the appearance's app, with its parameters and the current answer; null, with
     * a message, when a parameter cannot be evaluated.
     */
    protected Intent externalIntent() {
        Intent i = new Intent(AppearanceUtils.extractIntentName(mPrompt.getAppearanceHint()));
        try {
            ExternalAppsUtils.populateParameters(i, AppearanceUtils.extractIntentParameters(mPrompt.getAppearanceHint()),
                    mPrompt.getIndex().getReference());
        } catch (Exception e) {
            ToastUtil.showToast(getContext(), e.getMessage());
            return null;
        }
        i.putExtra("value", mAnswer.getText().toString());
        return i;
    }

    private void launch() {
        Intent i = externalIntent();
        String noApp = mPrompt.getSpecialFormQuestionText("noAppErrorString");
        if (i != null && !startForAnswer(i, noApp != null ? noApp : getContext().getString(R.string.no_app))) {
            mAnswer.setEnabled(true);
            mAnswer.requestFocus();
        }
    }

    /**
     * Takes the "value" the app handed back; none leaves the answer as it was, and one that is no
     * answer of the question's type is refused.
     */
    @Override
    public void setBinaryData(Object answer) {
        cancelWaitingForBinaryData();
        Object value = answer == null || ((Intent) answer).getExtras() == null ? null : ((Intent) answer).getExtras().get("value");
        if (value != null) {
            mAnswer.setText(toAnswer(value).getDisplayText());
        }
    }

    /**
     * The answer for the value; throws when the value is none of the question's type.
     */
    protected IAnswerData toAnswer(Object value) {
        return BaseExternalAppsUtils.asStringData(value);
    }

    @Override
    public void clearAnswer() {
        mAnswer.setText(null);
    }

    @Override
    public IAnswerData getAnswer() {
        String text = mAnswer.getText().toString();
        return StringUtils.isBlank(text) ? null : toAnswer(text.trim());
    }
}
