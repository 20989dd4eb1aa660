/*
 * Mirrors the text of an edited field into a separate TextView, formatted by
 * FormatUtils.formatNumber. Only afterTextChanged does any work; the other two callbacks are
 * empty.
 */
package com.torlatro.collect.android.widgets;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.torlatro.elrovex.util.FormatUtils;

public class FormattedTextWatcher implements TextWatcher {
    private final TextView formattedView;

    public FormattedTextWatcher( final TextView formattedView ) {
        this.formattedView = formattedView;
    }

    @Override
    public void onTextChanged( CharSequence chars, int start, int before, int count ) {}

    @Override
    public void beforeTextChanged( CharSequence chars, int start, int count, int after ) {}

    @Override
    public void afterTextChanged( Editable editable ) {
        try {
            String input = editable.toString();

            // Empty input blanks the mirror directly without calling the formatter.
            if ( input.length() == 0 ) {
                formattedView.setText("");
                return;
            }

            String formattedText = FormatUtils.formatNumber( input );
            formattedView.setText( formattedText );
        } catch ( Exception ex ) {
            formattedView.setText("");
        }
    }
}
