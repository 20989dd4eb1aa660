/*
 * Backs a free-text question, and a numbers-only one when the base class is given that flag. It
 * wraps non-empty input as string answer data and publishes the field type text, the prompt's
 * current answer text and a placeholder label.
 */
package org.raltalor.collect.android.widgets.custom;

import android.content.Context;

import com.torlatro.collect.android.R;
import com.torlatro.commons.fieldplugins.FieldPluginParameters;

import java.util.Map;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.application.Collect;

public class CustomStringWidget extends CustomWidget
{
    public CustomStringWidget(Context context, FormEntryPrompt formEntryPrompt, boolean numbersOnly, FieldPluginParameters params)
    {
        super(context, formEntryPrompt, numbersOnly, params);
    }

    @Override
    protected IAnswerData getAnswerFromString(String stringAnswer)
    {
        // Only null or "" count as no answer; whitespace-only input is kept, unlike the select
        // widgets, which treat blank input as empty.
        if (stringAnswer == null || stringAnswer.equals(""))
            return null;
        else
            return new StringData(stringAnswer);
    }

    @Override
    protected void setFieldSpecificProperties(Map<String, Object> properties)
    {
        properties.put("FIELDTYPE", "text");
        // Taken from the prompt's stored answer, not from the last string converted here.
        properties.put("CURRENT_ANSWER", getPrompt().getAnswerText());
        properties.put("QUESTION_PLACEHOLDER_LABEL", Collect.getInstance().getString(R.string.enter_answer));
    }
}
