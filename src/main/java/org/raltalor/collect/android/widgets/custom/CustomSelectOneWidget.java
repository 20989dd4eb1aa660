/*
 * Backs a single-choice question, the one-value counterpart of the multiple-choice widget.
 * selectedAnswer holds the chosen value or null: the constructor sets it from the stored answer,
 * getAnswerFromString replaces it, and setFieldSpecificProperties reads it to flag the matching
 * choice. It also publishes a placeholder label from the app's string resources.
 */
package org.raltalor.collect.android.widgets.custom;

import android.content.Context;
import android.widget.Toast;

import com.torlatro.collect.android.R;
import com.torlatro.elrovex.external.ExternalSelectChoice;
import com.torlatro.collect.util.ToastUtil;
import com.torlatro.commons.fieldplugins.FieldPluginParameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.application.Collect;

public class CustomSelectOneWidget extends CustomWidget
{
    protected List<SelectChoice> choices;
    /**
     * Holds a value present in mapIndexes, or null when nothing valid is chosen.
     */
    protected String selectedAnswer;
    protected Map<String,Integer> mapIndexes;

    public CustomSelectOneWidget(Context context, FormEntryPrompt formEntryPrompt, List<SelectChoice> choices, FieldPluginParameters params)
    {
        super(context, formEntryPrompt, false, params);

        selectedAnswer = null;

        mapIndexes = new HashMap<>();
        this.choices = choices;

        for(int i = 0; i < this.choices.size(); i++)
        {
            mapIndexes.put(this.choices.get(i).getValue(), i);
        }

        if(formEntryPrompt.getAnswerValue() != null)
        {
            // The cast expects the stored value to be a single Selection.
            String answer = ((Selection) formEntryPrompt.getAnswerValue().getValue()).getValue();

            for(int i = 0; i < this.choices.size(); i++)
            {
                // A stored value that matches no choice leaves selectedAnswer null, so no choice
                // shows as selected.
                if(this.choices.get(i).getValue().equals(answer))
                {
                    selectedAnswer = answer;
                }
            }
        }
    }

    @Override
    protected IAnswerData getAnswerFromString(String stringAnswer) {
        try
        {
            if (StringUtils.isBlank(stringAnswer))
            {
                selectedAnswer = null;
                return null;
            }

            // The whole string is looked up as one value with no splitting, so "a b" fails unless
            // a choice has exactly that value.
            Integer index = mapIndexes.get(stringAnswer);

            if(index == null)
                throw new RuntimeException("Invalid choice value provided: " + stringAnswer);

            // With choices a, b, c the input "b" stores "b" and returns a Selection for the choice
            // at index 1.
            selectedAnswer = stringAnswer;
            return new SelectOneData(new Selection(choices.get(index)));
        }
        catch(Exception e)
        {
            ToastUtil.showToast(getContext(), "Error setting answer. " + e.getMessage() + ". Please check your setAnswer() implementation.", Toast.LENGTH_LONG);
        }

        // Reached only after an exception, so an invalid value clears the selection.
        selectedAnswer = null;

        return null;
    }

    @Override
    protected void setFieldSpecificProperties(Map<String, Object> properties)
    {
        List<Map<String, Object>> choices = new ArrayList<Map<String,Object>>();

        int i = 0;

        for(SelectChoice sc : this.choices)
        {
            String imagePath;

            if(sc instanceof ExternalSelectChoice)
                imagePath = ((ExternalSelectChoice) sc).getImage();
            else
                imagePath = getPrompt().getSpecialFormSelectChoiceText(sc, "image");

            String imageName = StringUtils.isBlank(imagePath) ? null : FilenameUtils.getName(imagePath);

            Map<String, Object> choice = new HashMap<String, Object>();
            choice.put("CHOICE_INDEX", i);
            choice.put("CHOICE_LABEL", getPrompt().getSelectItemText(sc.selection()));
            choice.put("CHOICE_VALUE", sc.getValue());
            // Compared against selectedAnswer; when it is null, no choice is flagged.
            choice.put("CHOICE_SELECTED", sc.getValue().equals(selectedAnswer));
            choice.put("CHOICE_IMAGE", imageName);

            choices.add(choice);

            i++;
        }

        properties.put("FIELDTYPE", "select_one");
        properties.put("CHOICES", choices);
        // Read through the Collect application instance rather than the widget's context.
        properties.put("QUESTION_PLACEHOLDER_LABEL", Collect.getInstance().getString(R.string.select_answer));
    }
}
