/*
 * Backs a multiple-choice question: it indexes the choices by value, marks which of them the
 * prompt's stored answer already picks, turns a space-separated string of choice values into a
 * multi-selection answer, and publishes each choice's index, label, value, selected flag and image
 * file name as properties. The selections array runs parallel to choices by position and is the
 * state shared by both overrides, so the published selected flags follow the most recent string
 * passed to getAnswerFromString.
 */
package org.raltalor.collect.android.widgets.custom;

import android.content.Context;
import android.widget.Toast;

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
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.form.api.FormEntryPrompt;

public class CustomSelectMultipleWidget extends CustomWidget
{
    protected List<SelectChoice> choices;
    /**
     * Maps a choice value to its position in choices; if two choices share a value, put keeps the
     * later index.
     */
    protected Map<String,Integer> mapIndexes;

    /**
     * selections[i] is true when choices.get(i) is selected; its length always equals
     * choices.size().
     */
    protected boolean[] selections;

    public CustomSelectMultipleWidget(Context context, FormEntryPrompt formEntryPrompt, List<SelectChoice> choices, FieldPluginParameters params)
    {
        super(context, formEntryPrompt, false, params);

        mapIndexes = new HashMap<>();
        this.choices = choices;

        selections = new boolean[choices.size()];

        for(int i = 0; i < this.choices.size(); i++)
        {
            mapIndexes.put(this.choices.get(i).getValue(), i);
        }

        if(formEntryPrompt.getAnswerValue() != null)
        {
            // The cast expects the stored value to be a list of Selection; a stored value that
            // matches no choice just leaves nothing marked.
            List<Selection> answers = (List<Selection>) formEntryPrompt.getAnswerValue().getValue();

            for(int i = 0; i < this.choices.size(); i++)
            {
                for(Selection answer : answers)
                {
                    if(this.choices.get(i).getValue().equals(answer.getValue()))
                    {
                        selections[i] = true;
                        // Stops looking once this choice is found among the answers.
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected IAnswerData getAnswerFromString(String stringAnswer) {
        try
        {
            // Cleared first so earlier picks do not survive; with choices a, b, c the input "a c"
            // yields [true, false, true] and Selections for a then c, in input order.
            selections = new boolean[choices.size()];

            List<Selection> selected = new ArrayList<Selection>();

            if (!StringUtils.isBlank(stringAnswer))
            {
                // Splits on single spaces; a repeated value such as "a a" adds the same choice to
                // selected twice.
                String[] items = stringAnswer.split(" ");

                for(String item : items)
                {
                    Integer index = mapIndexes.get(item);

                    // One unknown value aborts the whole conversion: the catch shows a toast, the
                    // array is cleared below and null is returned, even for items already marked.
                    if(index == null)
                        throw new RuntimeException("Invalid choice value provided: " + item);

                    selections[index] = true;
                    SelectChoice selectChoice = choices.get(index);
                    selected.add(new Selection(selectChoice));
                }
            }

            // Null stands for no answer, which is the result for blank input.
            if (selected.size() == 0) {
                return null;
            } else {
                return new SelectMultiData(selected);
            }
        }
        catch(Exception e)
        {
            ToastUtil.showToast(getContext(), "Error setting answer. " + e.getMessage() + ". Please check your setAnswer() implementation.", Toast.LENGTH_LONG);
        }

        // Reached only after an exception, so a failed conversion leaves no choice marked.
        selections = new boolean[choices.size()];

        return null;
    }

    @Override
    protected void setFieldSpecificProperties(Map<String, Object> properties)
    {
        List<Map<String, Object>> choices = new ArrayList<Map<String, Object>>();

        int i = 0;

        for(SelectChoice sc : this.choices)
        {
            String imagePath;

            if(sc instanceof ExternalSelectChoice)
                imagePath = ((ExternalSelectChoice) sc).getImage();
            else
                imagePath = getPrompt().getSpecialFormSelectChoiceText(sc, "image");

            // Only the file name goes out, so "media/pics/cat.png" becomes "cat.png"; a blank path
            // gives null.
            String imageName = StringUtils.isBlank(imagePath) ? null : FilenameUtils.getName(imagePath);

            Map<String, Object> choice = new HashMap<String, Object>();
            choice.put("CHOICE_INDEX", i);
            choice.put("CHOICE_LABEL", getPrompt().getSelectItemText(sc.selection()));
            choice.put("CHOICE_VALUE", sc.getValue());
            // Safe to index by i because it counts up in the same order as choices.
            choice.put("CHOICE_SELECTED", selections[i]);
            choice.put("CHOICE_IMAGE", imageName);

            choices.add(choice);

            i++;
        }

        properties.put("FIELDTYPE", "select_multiple");
        properties.put("CHOICES", choices);
    }
}
