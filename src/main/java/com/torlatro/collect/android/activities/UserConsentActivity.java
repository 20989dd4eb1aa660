/*
 * Shows a non-cancelable dialog asking the user to allow phone number retrieval and closes itself
 * once a button is pressed, reporting RESULT_OK only for the positive button.
 */
package com.torlatro.collect.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.torlatro.collect.android.R;

/**
 * {@link UserConsentActivity} shows users a dialog requesting to enable
 * phone numbers retrieval
 */
public class UserConsentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);
        alertDialog.setTitle(getString(R.string.phone_numbers_user_consent_dialog_title));
        alertDialog.setMessage(getString(R.string.phone_numbers_user_consent_dialog_message));
        // One listener serves both buttons and tells them apart by the which argument; the
        // negative path finishes without setResult, so the caller receives the default
        // RESULT_CANCELED.
        DialogInterface.OnClickListener userConsentDialogOnClickListener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                finish();
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                setResult(RESULT_OK);
                finish();
            }
        };
        // Not cancelable, so back presses and outside taps do not dismiss it and one of the two
        // buttons must be chosen.
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.phone_numbers_user_consent_positive_button), userConsentDialogOnClickListener);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.phone_numbers_user_consent_negative_button), userConsentDialogOnClickListener);
        alertDialog.show();
    }

}
