/*
 * Shows a preference dialog that sets, changes or clears the stored app passcode.
 * onPrepareDialogBuilder strips the builder's stock buttons, so only the layout's own positive and
 * negative buttons, wired in onBindDialogView, close the dialog. The positive handler dismisses
 * only after it persists a valid value, so a too-short or mismatched entry leaves the dialog open
 * for another try. onClick opens the dialog through the superclass and then forces the soft
 * keyboard visible. The stored passcode is prefilled into both fields, so confirming without edits
 * keeps it.
 */
package com.torlatro.collect.android.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.preference.DialogPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torlatro.collect.android.R;
import com.torlatro.collect.util.ToastUtil;
import com.torlatro.collect.util.Utils;

import org.raltalor.collect.android.application.Collect;

public class AppPasscodeDialogPreference extends DialogPreference implements
        DialogInterface.OnClickListener {
    /**
     * Only lengths 1 to 3 are rejected as too short; length 0 is allowed because empty text in
     * both fields turns the passcode off.
     */
    private static final int MIN_PASSWORD_LENGTH = 4;
    private EditText passCodeEditText;
    private EditText verifyEditText;
    private Button positiveButton;

    public AppPasscodeDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.workspace_passcode_dialog_layout);
    }

    @Override
    public void onBindDialogView(View view) {
        passCodeEditText = (EditText) view.findViewById(R.id.workspace_passcode_field);
        verifyEditText = (EditText) view.findViewById(R.id.verify_field);
        // An empty persisted value means no passcode, so only a non-empty value is copied into
        // both fields, with the cursor placed after the last character.
        String workspacePasscode = getPersistedString("");
        if (!workspacePasscode.equalsIgnoreCase("")) {
            passCodeEditText.setText(workspacePasscode);
            passCodeEditText.setSelection(passCodeEditText.getText().length());
            verifyEditText.setText(workspacePasscode);
        }

        TextView warning = (TextView) view.findViewById(R.id.workspace_passcode_warning);

        String clientName = Utils.discoverClientName(Collect.getWorkspaceGeneralSettings(), this.getContext());
        String warningMessage = this.getContext().getString(R.string.workspace_passcode_warning, clientName);
        // The two-argument Html.fromHtml with FROM_HTML_MODE_COMPACT exists only from Android N,
        // so older devices use the single-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            warning.setText(Html.fromHtml(warningMessage, Html.FROM_HTML_MODE_COMPACT));
        } else {
            warning.setText(Html.fromHtml(warningMessage));
        }

        positiveButton = (Button)view.findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String passCode = passCodeEditText.getText().toString();
                    String verifyCode = verifyEditText.getText().toString();
                    int length = passCode.length();
                    // Branch order matters, and only the first field's length is checked here.
                    // "12" shows too-short and stays open, "1234"/"1234" saves and closes,
                    // empty/empty disables, and "1234"/"1243", "1234"/"" or ""/"5" all fall
                    // through to mismatch.
                    if ((length > 0) && (length < MIN_PASSWORD_LENGTH)) {
                        ToastUtil.showToast(
                                getContext(),
                                getContext().getString(R.string.workspace_passcode_too_short,
                                        MIN_PASSWORD_LENGTH), Toast.LENGTH_SHORT);
                        Collect.getInstance().getActivityLogger()
                                .logAction(this, "AppPassCodeDialog", "INVALID");
                    } else if (!passCode.equalsIgnoreCase("") && !verifyCode.equalsIgnoreCase("") && passCode.equals(verifyCode)) {
                        persistString(passCode);
                        ToastUtil.showToast(getContext(), R.string.workspace_passcode_changed, Toast.LENGTH_SHORT);
                        getDialog().dismiss();
                        Collect.getInstance().getActivityLogger().logAction(this, "AppPassCodeDialog", "CHANGED");
                    } else if (passCode.equalsIgnoreCase("") && verifyCode.equalsIgnoreCase("") ) {
                        // Persisting the empty string is how "no passcode" is recorded, which
                        // matches the empty default read when the dialog is bound.
                        persistString("");
                        ToastUtil.showToast(getContext(), R.string.workspace_passcode_disabled, Toast.LENGTH_SHORT);
                        getDialog().dismiss();
                        Collect.getInstance().getActivityLogger().logAction(this, "AppPassCodeDialog", "DISABLED");
                    } else {
                        ToastUtil.showToast(getContext(), R.string.workspace_passcode_mismatch, Toast.LENGTH_SHORT);
                        Collect.getInstance().getActivityLogger().logAction(this, "AppPassCodeDialog", "MISMATCH");
                    }
                }
            });
        ((Button)view.findViewById(R.id.negative_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancelling closes the dialog without persisting anything, so the previous
                    // passcode stays in effect.
                    getDialog().dismiss();
                    Collect.getInstance().getActivityLogger().logAction(this, "AppPassCodeDialog", "CANCELLED");
                }
            });
        super.onBindDialogView(view);
    }

    @Override
    protected void onClick () {
        super.onClick();
        // getDialog only returns the dialog once super.onClick has shown it, so the soft-input
        // mode must be set after that call.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // This will remove the default set of buttons.
        builder.setPositiveButton(null, null);
        // Null text removes these buttons, so the layout's own buttons are the only way to save or
        // cancel, and the dialog no longer closes on any click.
        builder.setNegativeButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }
}
