package com.torlatro.collect.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.function.Supplier;

import com.torlatro.collect.AppCompatDefaultActivity;
import com.torlatro.collect.android.R;
import com.torlatro.collect.util.Utils;

import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.utilities.WebUtils;

/**
 * Base of screens that talk to the server and may have to ask for its credentials: showDialog
 * (AUTH_DIALOG) asks for them, filled in from the general settings, with specialAuthMessage (the
 * message the server sent with its last request for credentials) or else the server's address,
 * as they stand when the dialog shows.
 * OK keeps them for the server's host and calls onCredentialsEntered, Cancel calls
 * onCredentialsRefused.
 */
public class ServerAuthActivity extends AppCompatDefaultActivity {

    protected static final int AUTH_DIALOG = 2;

    protected String specialAuthMessage;

    @Override
    protected Dialog onCreateDialog(int id) {
        return id == AUTH_DIALOG ? createAuthDialog(this, this::onCredentialsEntered, this::onCredentialsRefused) : super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == AUTH_DIALOG) {
            showAuthMessage(this, dialog, () -> specialAuthMessage);
        }
    }

    /**
     * The user gave credentials for the server: what needed them may be tried again.
     */
    protected void onCredentialsEntered() {
    }

    /**
     * The user would not give credentials.
     */
    protected void onCredentialsRefused() {
    }

    static Dialog createAuthDialog(Activity activity, Runnable onCredentialsEntered, Runnable onCredentialsRefused) {
        final View dialogView = LayoutInflater.from(activity).inflate(R.layout.server_auth_dialog, null);
        SharedPreferences settings = Collect.getWorkspaceGeneralSettings();
        ((EditText) dialogView.findViewById(R.id.username_edit)).setText(settings.getString("username", activity.getString(R.string.default_user_name)));
        ((EditText) dialogView.findViewById(R.id.password_edit)).setText(settings.getString("password", activity.getString(R.string.default_password)));
        return new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.server_requires_auth))
                .setMessage(activity.getString(R.string.server_auth_credentials, ""))
                .setView(dialogView)
                .setPositiveButton(activity.getString(R.string.ok), (dialog, which) -> {
                    Collect.getInstance().getActivityLogger().logAction(activity, "onCreateDialog.AUTH_DIALOG", "OK");
                    String host = Uri.parse(Utils.createClientUrl(Collect.getWorkspaceGeneralSettings(), activity)).getHost();
                    WebUtils.addCredentials(((EditText) dialogView.findViewById(R.id.username_edit)).getText().toString(),
                            ((EditText) dialogView.findViewById(R.id.password_edit)).getText().toString(), host);
                    onCredentialsEntered.run();
                })
                .setNegativeButton(activity.getString(R.string.cancel), (dialog, which) -> {
                    Collect.getInstance().getActivityLogger().logAction(activity, "onCreateDialog.AUTH_DIALOG", "Cancel");
                    onCredentialsRefused.run();
                })
                .setCancelable(false)
                .create();
    }

    /**
     * Each time the dialog shows, its message is the server's last one, else the server's address.
     */
    static void showAuthMessage(Activity activity, Dialog dialog, Supplier<String> specialAuthMessage) {
        dialog.setOnShowListener(shown -> ((AlertDialog) shown).setMessage(specialAuthMessage.get() != null ? specialAuthMessage.get()
                : activity.getString(R.string.server_auth_credentials, Utils.createClientUrl(Collect.getWorkspaceGeneralSettings(), activity))));
    }
}
