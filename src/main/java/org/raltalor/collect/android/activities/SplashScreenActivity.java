package org.raltalor.collect.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.torlatro.collect.AppCompatDefaultActivity;
import com.torlatro.collect.android.activities.AdminSettingsEntryPointActivity;
import com.torlatro.collect.android.workspace.Workspace;

import org.raltalor.collect.android.application.Collect;

/**
 * Brings the app up in a workspace. Started with the action ACTIVATE_WORKSPACE_ACTION and a
 * "workspaceId" extra, it makes that workspace the active one, tells the main menu
 * (WORKSPACE_ACTIVATED_ACTION) and then starts the POST_ACTIVATION_ACTION intent or, for
 * POST_ACTIVATION_STRING_ACTION = POST_ACTIVATION_ADMIN_SETTINGS_ACTION, opens the admin
 * settings. Started plainly, it restarts the main menu.
 */
public class SplashScreenActivity extends AppCompatDefaultActivity implements AdminSettingsEntryPointActivity {

    public static final String ACTIVATE_WORKSPACE_ACTION = "ACTION_ACTIVATE_WORKSPACE";
    public static final String WORKSPACE_ACTIVATED_ACTION = "com.torlatro.android.intent.action.workspace.ACTIVATE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        if (!ACTIVATE_WORKSPACE_ACTION.equals(intent.getAction())) {
            startActivity(new Intent(this, MainMenuActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return;
        }

        Workspace workspace = Collect.getInstance().getWorkspaceManager().findWorkspace(intent.getStringExtra("workspaceId"));
        if (workspace != null) {
            Collect.getInstance().getWorkspaceManager().activateWorkspace(workspace);
            sendBroadcast(new Intent(WORKSPACE_ACTIVATED_ACTION).setPackage(getPackageName()));
        }

        Intent postActivationAction = intent.getParcelableExtra("POST_ACTIVATION_ACTION");
        if ("POST_ACTIVATION_ADMIN_SETTINGS_ACTION".equals(intent.getStringExtra("POST_ACTIVATION_STRING_ACTION"))) {
            MainMenuActivity.tryToOpenAdminSettings(this);
            return;
        }
        if (postActivationAction != null) {
            startActivity(postActivationAction);
        }
        finish();
    }

    @Override
    public boolean shouldCloseAfterEntry() {
        return true;
    }
}
