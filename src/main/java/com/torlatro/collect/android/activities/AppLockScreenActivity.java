package com.torlatro.collect.android.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torlatro.collect.AppCompatDefaultActivity;
import com.torlatro.collect.android.R;
import com.torlatro.collect.android.lockscreen.AppLockScreenException;
import com.torlatro.collect.android.lockscreen.AppLockScreenManager;
import com.torlatro.collect.android.task.AppPasscodeResetCheckTask;
import com.torlatro.collect.android.task.AppPasscodeResetTask;
import com.torlatro.collect.android.workspace.Workspace;
import com.torlatro.collect.common.listeners.AppPasscodeResetCheckListener;
import com.torlatro.collect.common.listeners.AppPasscodeResetListener;
import com.torlatro.collect.util.IconOverride;
import com.torlatro.collect.util.Utils;

import org.raltalor.collect.android.application.Collect;

/**
 * Asks for the passcode of the workspace named by the "workspaceId" extra and, once it is
 * unlocked, starts the NEXT_ACTION intent. One AppLockScreenManager counts the failed attempts
 * while the screen lives. "Forgot passcode" asks the server whether a reset is allowed, then for
 * the user's server credentials; when the server accepts them the passcode is cleared.
 */
public class AppLockScreenActivity extends AppCompatDefaultActivity implements AppPasscodeResetCheckListener, AppPasscodeResetListener {

    private Workspace workspace;
    private AppLockScreenManager appLockScreenManager;
    private EditText passcodeEdit;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_lock_screen_layout);
        initToolbar(IconOverride.SCTO_LOGO);

        workspace = Collect.getInstance().getWorkspaceManager().findWorkspace(getIntent().getStringExtra("workspaceId"));
        if (workspace == null) {
            finish();
            return;
        }
        appLockScreenManager = new AppLockScreenManager(workspace);
        setTitle(workspace.getName());

        passcodeEdit = findViewById(R.id.app_lock_passcode);
        messageView = findViewById(R.id.app_lock_message);
        Button unlockButton = findViewById(R.id.app_lock_unlock_button);
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryToUnlock();
            }
        });
        Button forgotButton = findViewById(R.id.app_lock_forgot_button);
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageView.setText(R.string.please_wait);
                new AppPasscodeResetCheckTask(Utils.createAllowPasscodeResetUrl(workspace.getGeneralSettings(), AppLockScreenActivity.this),
                        AppLockScreenActivity.this).execute();
            }
        });
        if (appLockScreenManager.isCoolDownPeriodActive()) {
            messageView.setText(getString(R.string.app_lock_too_many_attempts, AppLockScreenManager.COOL_DOWN_PERIOD_IN_MINUTES));
        }
    }

    private void tryToUnlock() {
        try {
            appLockScreenManager.unlockScreen(passcodeEdit.getText().toString());
            proceed();
        } catch (AppLockScreenException e) {
            passcodeEdit.setText("");
            messageView.setText(e.getErrorCode() == AppLockScreenException.WRONG_PASS_CODE
                    ? getString(R.string.app_lock_wrong_passcode)
                    : getString(R.string.app_lock_too_many_attempts, AppLockScreenManager.COOL_DOWN_PERIOD_IN_MINUTES));
        }
    }

    private void proceed() {
        Intent nextAction = getIntent().getParcelableExtra(AppLockScreenManager.EXTRA_KEY_NEXT_ACTION);
        if (nextAction != null) {
            startActivity(nextAction);
        }
        finish();
    }

    @Override
    public void onAppPasscodeResetCheckComplete(boolean resetAllowed) {
        if (!resetAllowed) {
            messageView.setText(R.string.app_lock_reset_not_allowed);
            return;
        }
        messageView.setText("");
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.server_auth_dialog, null);
        final EditText username = dialogView.findViewById(R.id.username_edit);
        final EditText password = dialogView.findViewById(R.id.password_edit);
        username.setText(workspace.retrieveUsername());
        String clientUrl = Utils.createClientUrl(workspace.getGeneralSettings(), this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_lock_reset_title)
                .setMessage(getString(R.string.server_auth_credentials, clientUrl))
                .setView(dialogView)
                .setPositiveButton(R.string.ok, (dialog, which) -> new AppPasscodeResetTask(
                        clientUrl + getString(R.string.default_odk_formlist),
                        username.getText().toString(), password.getText().toString(), this).execute())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onAppPasscodeResetCheckError(Throwable error) {
        messageView.setText(getString(R.string.app_lock_reset_error, error.getMessage()));
    }

    @Override
    public void onAppPasscodeResetComplete() {
        appLockScreenManager.clearAppPassCode();
        Collect.getInstance().getWorkspaceManager().markAsUnlocked(workspace.getRootFolderName());
        proceed();
    }

    @Override
    public void onAppPasscodeResetError(Throwable error) {
        messageView.setText(getString(R.string.app_lock_reset_error, error.getMessage()));
    }
}
