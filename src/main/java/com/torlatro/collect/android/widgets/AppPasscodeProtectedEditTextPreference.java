/*
 * Gates the edit dialog of a text preference behind up to two prompts. For the "client_name" key,
 * showDialog first shows a server-name prompt from Utils. If the current workspace forbids the
 * change, the only action offered opens the add-workspace screen. Otherwise the user can either
 * confirm and go on to doShowDialog, or create a new workspace instead. doShowDialog then asks for
 * the current app passcode when one is set, and only an exact match reaches the normal edit dialog
 * through the superclass. Other keys go straight to the passcode check.
 */
package com.torlatro.collect.android.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.torlatro.collect.android.R;
import com.torlatro.collect.android.lockscreen.AppLockScreenManager;
import com.torlatro.collect.android.workspace.AddWorkspaceActivity;
import com.torlatro.collect.util.ToastUtil;
import com.torlatro.collect.util.Utils;

import org.raltalor.collect.android.application.Collect;

public class AppPasscodeProtectedEditTextPreference extends EditTextPreference {
    public AppPasscodeProtectedEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void showDialog(final Bundle state) {
        if ("client_name".equals(getKey())) {
            // This runnable is shared by both server-name branches. It opens the add-workspace
            // screen prefilled with current info and sets the splash-at-end extra to false.
            final Runnable createNewWorkspaceAction = new Runnable() {
                @Override
                public void run() {
                    Intent launchIntent = AddWorkspaceActivity.createAddWorkspaceScreenWithPrepopulatedInfo(getContext());
                    launchIntent.putExtra("launch_splash_screen_at_the_end", false);
                    getContext().startActivity(launchIntent);
                }
            };

            // The null third argument means cancelling the not-allowed notice does nothing
            // further.
            if (!Collect.getCurrentWorkspace().allowServerNameChange()) {
                // A server name change is not allowed here; the user may create a new workspace instead.
                Utils.presentServerNameChangeNotAllowed(getContext(),
                        new Runnable() {
                            @Override
                            public void run() {
                                createNewWorkspaceAction.run();
                            }
                        }, null); // nothing to do on cancel
            } else {
                // A server name change is allowed; the user may continue with it or create a new workspace.
                Utils.presentServerNameChangeConfirmation(getContext(),
                        new Runnable() {
                            @Override
                            public void run() {
                                doShowDialog(state);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                createNewWorkspaceAction.run();
                            }
                        });
            }
        } else {
            doShowDialog(state);
        }
    }

    private void doShowDialog(final Bundle state) {
        final String passCode = AppLockScreenManager.withCurrentWorkspace().getAppPasscode();
        // A null passcode skips the prompt and opens the edit dialog at once.
        if (passCode == null) {
            // Passcode is not set yet, go ahead and show the edittext dialog
            super.showDialog(state);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setTitle(R.string.workspace_passcode_setting);

            final EditText input = new EditText(getContext());
            // Combining these flags gives a numeric keypad with masked digits.
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            input.setFocusable(true);
            input.setFocusableInTouchMode(true);
            builder.setView(input);

            // The buttons are created with null listeners because AlertDialog's built-in handlers
            // dismiss on every click. The real listeners are attached in onShow, where getButton
            // no longer returns null, so a wrong entry can keep the dialog open.
            builder.setPositiveButton(R.string.ok, null);
            builder.setNegativeButton(R.string.cancel, null);

            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    final Button okButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The comparison is exact: with a stored "1234", typing "1234" opens
                            // the edit dialog and closes this prompt, while "123" shows a toast
                            // and keeps the prompt up.
                            if (passCode.equals(input.getText().toString())) {
                                showEditTextDialog(state);
                                dialog.dismiss();
                            } else {
                                ToastUtil.showToast(getContext(), R.string.workspace_passcode_incorrect, Toast.LENGTH_SHORT);
                            }
                        }
                    });

                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    // Bring up soft keyboard automatically
                    input.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                    // Pressing enter key will be equivalent to clicking OK
                    input.setNextFocusDownId(input.getId());
                    input.setOnKeyListener(new View.OnKeyListener() {

                        @Override
                        public boolean onKey(View view, int keyCode, KeyEvent event) {
                            // Acting only on ACTION_DOWN stops the matching key-up from clicking
                            // OK a second time. Returning true consumes Enter, and every other key
                            // gets default handling.
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                    okButton.performClick();
                                    return true;
                                }
                            }
                            return false;
                        }
                    });
                }
            });
            dialog.show();
        }
    }

    /**
     * Lets the anonymous OK listener reach the superclass's showDialog directly. Calling
     * showDialog there would re-enter this class's override and repeat the server-name and
     * passcode checks.
     */
    private void showEditTextDialog(Bundle state) {
        super.showDialog(state);
    }
}
