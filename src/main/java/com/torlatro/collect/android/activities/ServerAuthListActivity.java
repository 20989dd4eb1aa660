package com.torlatro.collect.android.activities;

import android.app.Dialog;

import com.torlatro.collect.AppCompatListActivity;

/**
 * Base of list screens that talk to the server and may have to ask for its credentials, as
 * ServerAuthActivity: specialAuthMessage holds the message the server sent with its last request
 * for credentials, shown in the AUTH_DIALOG.
 */
public class ServerAuthListActivity extends AppCompatListActivity {

    protected static final int AUTH_DIALOG = ServerAuthActivity.AUTH_DIALOG;

    protected String specialAuthMessage;

    @Override
    protected Dialog onCreateDialog(int id) {
        return id == AUTH_DIALOG ? ServerAuthActivity.createAuthDialog(this, this::onCredentialsEntered, this::onCredentialsRefused) : super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == AUTH_DIALOG) {
            ServerAuthActivity.showAuthMessage(this, dialog, () -> specialAuthMessage);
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
}
