/*
 * Turns an integer field plugin's text into IntegerData answers and feeds the stored answer back
 * to the page and to intents. getAnswerFromString parses the text. Text that cannot be parsed
 * shows a toast and yields null, the same result as empty text. getIntegerAnswerValue reads the
 * prompt's answer for both CURRENT_ANSWER and the intent value.
 */
package org.raltalor.collect.android.widgets.custom;

import android.content.Context;
import android.widget.Toast;

import com.torlatro.collect.android.R;
import com.torlatro.collect.util.ToastUtil;
import com.torlatro.commons.fieldplugins.FieldPluginParameters;

import java.io.Serializable;
import java.util.Map;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.IntegerData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.application.Collect;

/**
 * CustomIntegerWidget is the UI for {@link IntegerData}, which is used for
 * values typed as 'integer' in the FormDef. This UI is just like StringWidget,
 * except it parses the text field's contents into an Integer that is stored
 * as FormEntry's answer.
 */

public class CustomIntegerWidget extends CustomStringWidget {

    public CustomIntegerWidget(Context context, FormEntryPrompt fep, boolean readOnlyOverride, FieldPluginParameters fieldParams) {
        super(context, fep, readOnlyOverride, fieldParams);
    }

    @Override
    protected IAnswerData getAnswerFromString(String answer) {
        if (answer != null && !answer.equals("")) {
            try {
                // parseInt rejects decimals and out-of-range values. For example, "3.5" or
                // "3000000000" throws, shows the toast and returns null.
                return new IntegerData(Integer.parseInt(answer));
            } catch (Exception e) {
                ToastUtil.showToast(getContext(), "Error setting answer. " + e.getMessage() + ". Please check your "
                        + "setAnswer() implementation.", Toast.LENGTH_LONG);
            }
        }
        return null;
    }

    @Override
    protected Serializable getValueForIntent() {
        return getIntegerAnswerValue();
    }

    @Override
    protected void setFieldSpecificProperties(Map<String, Object> patternData) {
        patternData.put("FIELDTYPE", "integer");
        // Stored as an Integer or null, with no formatting.
        patternData.put("CURRENT_ANSWER", getIntegerAnswerValue());
        patternData.put("QUESTION_PLACEHOLDER_LABEL", Collect.getInstance().getString(R.string.enter_answer));
    }

    private Integer getIntegerAnswerValue() {
        Integer i = null;
        IAnswerData dataHolder = mPrompt.getAnswerValue();
        if (dataHolder != null) {
            Object value = dataHolder.getValue();
            if (value != null) {
                if (value instanceof Double) {
                    // An existing Double answer is truncated toward zero, so 7.9 becomes 7 and
                    // -7.9 becomes -7.
                    i = ((Double) value).intValue();
                } else {
                    i = (Integer) value;
                }
            }
        }

        return i;
    }
}
