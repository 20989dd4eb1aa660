/*
 * Shows a collapsible filter bar that inflates its own layout and forwards each query edit to an
 * optional CasesFilterListener. Blank text (empty or whitespace only) clears the filter, and any
 * other text is applied as typed. show reveals the bar, focuses the field and asks for the
 * keyboard. hide, which the close button also calls, removes the bar from layout, hides the
 * keyboard and resets the query. Edits are ignored until a listener is set.
 */
package com.torlatro.collect.android.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.torlatro.collect.android.R;
import com.torlatro.collect.common.cases.CasesFilterListener;

import org.apache.commons.lang3.StringUtils;

public class CasesFilterBar extends FrameLayout {

    private EditText editText;
    private CasesFilterListener casesFilterListener;

    public CasesFilterBar(Context context) {
        super(context);
        init();
    }


    public CasesFilterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With attachToRoot true, the layout's children are added straight into this FrameLayout,
        // so the views below are looked up in this bar.
        View view = inflater.inflate(R.layout.manage_cases_filter_bar_view, this, true);

        editText = (EditText) view.findViewById(R.id.filter_query);
        Button closeButton = (Button) view.findViewById(R.id.close_filter_bar_btn);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString();
                // For example, "   " clears the filter, while " abc " is passed on untrimmed.
                if (StringUtils.isBlank(query)) {
                    if (casesFilterListener != null) {
                        casesFilterListener.clearFilter();
                    }
                } else {
                    if (casesFilterListener != null) {
                        casesFilterListener.applyFilter(query);
                    }
                }
            }
        });
    }

    public void hide() {
        this.setVisibility(GONE);
        // Hide keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_IMPLICIT_ONLY leaves the keyboard up if it was opened explicitly rather than
        // implicitly.
        inputMethodManager.hideSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        clearFilter();
    }

    public void show() {
        this.setVisibility(VISIBLE);
        editText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

    }

    protected void clearFilter() {
        EditText editText = (EditText) findViewById(R.id.filter_query);
        // Setting empty text fires afterTextChanged, which already calls clearFilter on the
        // listener, so the listener receives clearFilter once from the watcher and once more
        // below.
        editText.setText("");

        if (casesFilterListener != null) {
            this.casesFilterListener.clearFilter();
        }
    }


    /**
     * Passing null detaches the listener; later edits and clears then reach no one.
     */
    public void setCasesFilterListener(CasesFilterListener casesFilterListener) {
        this.casesFilterListener = casesFilterListener;
    }
}
