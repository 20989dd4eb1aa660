package org.raltalor.collect.android.widgets.custom;

import android.content.Context;
import android.widget.Toast;

import com.torlatro.collect.android.R;
import com.torlatro.collect.util.ToastUtil;
import com.torlatro.commons.fieldplugins.FieldPluginParameters;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

import org.elrovex.core.model.data.DecimalData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.application.Collect;

/**
 * CustomDecimalWidget is the FormEntry UI for {@link DecimalData}, which is
 * used for values typed as 'decimal' in the FormDef. This UI is just like
 * StringWidget, except it parses the text field's contents into a Double object
 * that is stored as FormEntry's answer.
 */

public class CustomDecimalWidget extends CustomStringWidget {

    /**
     * The widget stores and submits the answer as DecimalData, and the plugin page sees the number
     * formatted by setFieldSpecificProperties.
     */
    public CustomDecimalWidget(Context context, FormEntryPrompt fep, boolean readOnlyOverride, FieldPluginParameters fieldParams) {
        super(context, fep, readOnlyOverride, fieldParams);
    }

    @Override
    protected IAnswerData getAnswerFromString(String answer) {
        // Null or empty text gives a null answer, which clears the question rather than storing
        // zero.
        if (answer != null && !answer.equals("")) {
            try {
                // Text that does not parse is reported in a toast and falls through to a null
                // answer.
                return new DecimalData(Double.valueOf(answer));
            } catch (Exception e) {
                ToastUtil.showToast(getContext(), "Error setting answer. " + e.getMessage() + ". Please check your "
                        + "setAnswer() implementation.", Toast.LENGTH_LONG);
            }
        }
        return null;
    }

    @Override
    protected Serializable getValueForIntent() {
        // This is either a Double or null, and never the raw answer text.
        return getDoubleAnswerValue();
    }

    @Override
    protected void setFieldSpecificProperties(Map<String, Object> patternData) {
        Double answer = getDoubleAnswerValue();
        String formattedAnswer = null;

        if (answer != null) {
            // Locale.US is used so the page always gets a dot separator. Trailing zeros are
            // dropped, so 3.0 is sent as "3" and 1234567.5 as "1234567.5".
            NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
            format.setMaximumFractionDigits(15);
            format.setMaximumIntegerDigits(15);
            // Disabling the grouping character, it introduces unnecessary
            // complexity
            format.setGroupingUsed(false);

            formattedAnswer = format.format(answer);

            // Make sure the decimal separator is always a dot
            if (formattedAnswer.contains(",")) {
                formattedAnswer = formattedAnswer.replace(',', '.');
            }
        }

        patternData.put("FIELDTYPE", "decimal");
        patternData.put("CURRENT_ANSWER", formattedAnswer);
        patternData.put("QUESTION_PLACEHOLDER_LABEL", Collect.getInstance().getString(R.string.enter_answer));
    }

    /**
     * An Integer answer is widened, so 7 becomes 7.0. Any value that is neither Integer nor Double
     * throws ClassCastException.
     */
    private Double getDoubleAnswerValue() {
        Double d = null;
        IAnswerData dataHolder = mPrompt.getAnswerValue();
        if (dataHolder != null) {
            Object value = dataHolder.getValue();
            if (value != null) {
                if (value instanceof Integer) {
                    d = ((Integer) value).doubleValue();
                } else {
                    d = (Double) value;
                }
            }
        }

        return d;
    }

}
