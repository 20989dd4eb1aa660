package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.text.InputType;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.data.DecimalData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.IntegerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * A question with the "numbers" appearance: a field with the number keyboard. A text question
 * keeps the digits as typed (leading zeros too); an integer or decimal one answers the number.
 */
public class StringNumberWidget extends StringWidget {

    /**
     * What the field takes, by the question's data type.
     */
    public enum InputMethod {
        TEXT(Constants.DATATYPE_TEXT, InputType.TYPE_CLASS_NUMBER),
        INTEGER(Constants.DATATYPE_INTEGER, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED),
        DECIMAL(Constants.DATATYPE_DECIMAL, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        private final int dataType;
        private final int inputType;

        InputMethod(int dataType, int inputType) {
            this.dataType = dataType;
            this.inputType = inputType;
        }

        /**
         * The input method of a data type (Constants.DATATYPE_TEXT, _INTEGER or _DECIMAL).
         */
        public static InputMethod valueOf(int dataType) {
            for (InputMethod method : values()) {
                if (method.dataType == dataType) {
                    return method;
                }
            }
            throw new IllegalArgumentException("No number input for the data type " + dataType);
        }
    }

    private final InputMethod mInputMethod;

    public StringNumberWidget(Context context, FormEntryPrompt prompt, boolean readOnlyOverride, InputMethod inputMethod) {
        super(context, prompt, readOnlyOverride);
        mInputMethod = inputMethod;
        mAnswer.setInputType(inputMethod.inputType);
    }

    /**
     * Null when nothing, or no number of the input method, is typed.
     */
    @Override
    public IAnswerData getAnswer() {
        String s = getAnswerString();
        try {
            if (s == null) {
                return null;
            } else if (mInputMethod == InputMethod.INTEGER) {
                return new IntegerData(Integer.parseInt(s));
            } else if (mInputMethod == InputMethod.DECIMAL) {
                return new DecimalData(Double.parseDouble(s));
            }
            return new StringData(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
