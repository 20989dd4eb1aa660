package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torlatro.elrovex.external.ExternalSelectChoice;

import java.util.ArrayList;
import java.util.List;

import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * Base of the select widgets: the question's choices, each with its label and its image (where
 * the form gives one), as radio buttons (select one) or check boxes (select many) laid out in
 * rows. The choices of the prompt's answer start checked; a read-only widget can't be changed.
 */
public abstract class SelectWidget extends QuestionWidget {

    protected final List<SelectChoice> mItems;
    protected final boolean mReadOnly;
    private final boolean mMultiple;
    protected final List<CompoundButton> mButtons = new ArrayList<>();

    protected SelectWidget(Context context, FormEntryPrompt prompt, List<SelectChoice> items, boolean readOnly, boolean multiple) {
        super(context, prompt);
        mItems = items;
        mReadOnly = readOnly || prompt.isReadOnly();
        mMultiple = multiple;
    }

    /**
     * The values of the prompt's answer.
     */
    protected List<String> getAnsweredValues() {
        List<String> values = new ArrayList<>();
        IAnswerData answer = mPrompt.getAnswerValue();
        if (answer instanceof SelectMultiData) {
            for (Selection s : (List<Selection>) answer.getValue()) {
                values.add(s.getValue());
            }
        } else if (answer != null) {
            values.add(answer.getValue() instanceof Selection ? ((Selection) answer.getValue()).getValue() : answer.getDisplayText());
        }
        return values;
    }

    /**
     * Adds one cell per choice, columns cells a row: its image above a radio button or check box
     * (buttons false: a plain label) showing its label, unless showLabels is false.
     */
    protected void addChoices(int columns, boolean buttons, boolean showLabels) {
        List<String> answered = getAnsweredValues();
        LinearLayout row = null;
        for (int i = 0; i < mItems.size(); i++) {
            if (i % columns == 0) {
                row = new LinearLayout(getContext());
                addView(row, mLayout);
            }
            SelectChoice choice = mItems.get(i);
            LinearLayout cell = new LinearLayout(getContext());
            cell.setOrientation(LinearLayout.VERTICAL);
            Bitmap image = getMediaBitmap(choice instanceof ExternalSelectChoice
                    ? ((ExternalSelectChoice) choice).getImage() : mPrompt.getSpecialFormSelectChoiceText(choice, "image"));
            if (image != null) {
                ImageView imageView = new ImageView(getContext());
                imageView.setId(newUniqueId());
                imageView.setImageBitmap(image);
                imageView.setAdjustViewBounds(true);
                cell.addView(imageView);
            }
            TextView label = !buttons ? new TextView(getContext()) : mMultiple ? new CheckBox(getContext()) : new RadioButton(getContext());
            label.setId(newUniqueId());
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
            label.setText(showLabels ? mPrompt.getSelectChoiceText(choice) : null);
            cell.addView(label);
            if (buttons) {
                addButton((CompoundButton) label, answered.contains(choice.getValue()));
            }
            row.addView(cell, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private void addButton(final CompoundButton button, boolean checked) {
        button.setChecked(checked);
        button.setEnabled(!mReadOnly);
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && !mMultiple) {
                    for (CompoundButton other : mButtons) {
                        if (other != button) {
                            other.setChecked(false);
                        }
                    }
                    onChoicePicked();
                }
            }
        });
        mButtons.add(button);
    }

    /**
     * Called when a choice of a select-one widget is picked.
     */
    protected void onChoicePicked() {
    }

    /**
     * The checked choices, in the order of the list.
     */
    protected List<SelectChoice> getChosen() {
        List<SelectChoice> chosen = new ArrayList<>();
        for (int i = 0; i < mButtons.size(); i++) {
            if (mButtons.get(i).isChecked()) {
                chosen.add(mItems.get(i));
            }
        }
        return chosen;
    }

    /**
     * The chosen choices as the answer of a select many (SelectMultiData) or select one
     * (SelectOneData) question; null when none is chosen.
     */
    @Override
    public IAnswerData getAnswer() {
        List<Selection> selections = new ArrayList<>();
        for (SelectChoice choice : getChosen()) {
            selections.add(new Selection(choice));
        }
        if (selections.isEmpty()) {
            return null;
        }
        return mMultiple ? new SelectMultiData(selections) : new SelectOneData(selections.get(0));
    }

    @Override
    public void clearAnswer() {
        for (CompoundButton button : mButtons) {
            button.setChecked(false);
        }
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(l);
        for (View button : mButtons) {
            button.setOnLongClickListener(l);
        }
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        for (View button : mButtons) {
            button.cancelLongPress();
        }
    }
}
