package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.torlatro.collect.android.R;
import com.torlatro.collect.util.SelectChoiceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.elrovex.core.model.SelectChoice;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * A select-one question with the "minimal" appearance: a drop-down of its choices, opening on
 * "Select one answer" while there is no answer.
 */
public class SpinnerWidget extends SelectWidget {

    private final Spinner mSpinner;

    public SpinnerWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt, SelectChoiceUtils.extractChoices(prompt), false, false);
        List<CharSequence> labels = new ArrayList<>();
        labels.add(context.getString(R.string.select_one_answer));
        for (SelectChoice choice : mItems) {
            labels.add(prompt.getSelectChoiceText(choice));
        }
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner = new Spinner(context);
        mSpinner.setId(newUniqueId());
        mSpinner.setAdapter(adapter);
        List<String> answered = getAnsweredValues();
        for (int i = 0; i < mItems.size(); i++) {
            if (answered.contains(mItems.get(i).getValue())) {
                mSpinner.setSelection(i + 1);
            }
        }
        mSpinner.setEnabled(!mReadOnly);
        addView(mSpinner, mLayout);
    }

    @Override
    protected List<SelectChoice> getChosen() {
        int position = mSpinner.getSelectedItemPosition();
        return position > 0 ? Collections.singletonList(mItems.get(position - 1)) : Collections.<SelectChoice>emptyList();
    }

    @Override
    public void clearAnswer() {
        mSpinner.setSelection(0);
    }
}
