package org.raltalor.collect.android.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torlatro.collect.android.R;
import com.torlatro.collect.util.SelectChoiceUtils;

import java.util.ArrayList;
import java.util.List;

import org.elrovex.core.model.SelectChoice;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * A select-many question with the "minimal" appearance: a button opening a list of its choices to
 * check, and the labels of the checked ones below it.
 */
public class SpinnerMultiWidget extends SelectWidget {

    private final boolean[] mChecked;
    private final CharSequence[] mLabels;
    private final Button mButton;
    private final TextView mSelectionText;

    public SpinnerMultiWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt, SelectChoiceUtils.extractChoices(prompt), false, true);
        mChecked = new boolean[mItems.size()];
        mLabels = new CharSequence[mItems.size()];
        List<String> answered = getAnsweredValues();
        for (int i = 0; i < mItems.size(); i++) {
            mLabels[i] = prompt.getSelectChoiceText(mItems.get(i));
            mChecked[i] = answered.contains(mItems.get(i).getValue());
        }

        mButton = new Button(context);
        mButton.setId(newUniqueId());
        mButton.setText(R.string.select_answers);
        mButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
        mButton.setEnabled(!mReadOnly);
        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getContext())
                        .setMultiChoiceItems(mLabels, mChecked, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                mChecked[which] = isChecked;
                                showSelection();
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showSelection();
                            }
                        })
                        .show();
            }
        });
        addView(mButton, mLayout);

        mSelectionText = new TextView(context);
        mSelectionText.setId(newUniqueId());
        mSelectionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
        addView(mSelectionText, mLayout);
        showSelection();
    }

    private void showSelection() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mChecked.length; i++) {
            if (mChecked[i]) {
                sb.append(sb.length() > 0 ? ", " : "").append(mLabels[i]);
            }
        }
        mSelectionText.setText(sb);
    }

    @Override
    protected List<SelectChoice> getChosen() {
        List<SelectChoice> chosen = new ArrayList<>();
        for (int i = 0; i < mChecked.length; i++) {
            if (mChecked[i]) {
                chosen.add(mItems.get(i));
            }
        }
        return chosen;
    }

    @Override
    public void clearAnswer() {
        for (int i = 0; i < mChecked.length; i++) {
            mChecked[i] = false;
        }
        showSelection();
    }
}
