package com.torlatro.collect.android.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torlatro.collect.android.activities.AppLockScreenActivity;
import com.torlatro.collect.android.workspace.Workspace;

import org.apache.commons.lang3.StringUtils;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.preferences.AdminPreferencesActivity;

public class AppLockScreenManager {
    public static final String EXTRA_KEY_SKIP_LOCK_SCREEN = "SKIP_LOCK_SCREEN";

    public static final String EXTRA_KEY_NEXT_ACTION = "NEXT_ACTION";

    public static final int FAILED_ATTEMPT_WINDOW_IN_MINUTES = 1;

    public static final int MAX_FAILED_ATTEMPTS = 3;

    public static final int COOL_DOWN_PERIOD_IN_MINUTES = 5;

    private final Workspace mWorkspace;

    /**
     * Failure count and window start live only in this instance and are never saved;
     * withCurrentWorkspace builds a new instance on each call.
     */
    private int failedAttempts = 0;

    private long firstFailedAttemptTimestamp = 0;

    public AppLockScreenManager(Workspace workspace) {
        mWorkspace = workspace;
    }

    public static AppLockScreenManager withCurrentWorkspace() {
        return new AppLockScreenManager(Collect.getCurrentWorkspace());
    }

    /**
     * If the current workspace has an app lock passcode, launch the app lock screen and return true.
     * Otherwise, return false if no app lock passcode.
     */
    public boolean enforceAppLockScreen(Intent nextActionIntent) {
        // If the current workspace has no app lock passcode, skip this security lock screen
        if (getAppPasscode() == null) {
            return false;
        }

        // If the app lock screen has been unlocked before for the current workspace, skip this security lock screen
        if (Collect.getInstance().getWorkspaceManager().isWorkspaceAlreadyUnlocked(mWorkspace.getRootFolderName())) {
            return false;
        }

        // Otherwise, launch the app lock screen
        Context context = Collect.getInstance();
        Intent intent = new Intent(context, AppLockScreenActivity.class);
        intent.putExtra("workspaceId", mWorkspace.getRootFolderName());
        intent.putExtra(EXTRA_KEY_NEXT_ACTION, nextActionIntent);
        // Needed because the context is the application, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    public boolean isCoolDownPeriodActive() {
        long coolDownStartTimestamp = mWorkspace.getAdminSettings()
                .getLong(AdminPreferencesActivity.KEY_WORKSPACE_PASSCODE_COOLDOWN_START_TIMESTAMP, 0);

        // Check if the cool-down period is still active
        long interval = System.currentTimeMillis() - coolDownStartTimestamp;
        // The interval is cut to whole seconds and the bound is inclusive, so 300999 ms still
        // counts as active. With no stored start time (0), the interval is huge and this is false.
        // A start time later than now gives a negative interval, which counts as active.
        boolean isCoolDownActive = (interval / 1000) <= 60 * COOL_DOWN_PERIOD_IN_MINUTES;
        return isCoolDownActive;
    }

    public void unlockScreen(String passcodeAttempt) throws AppLockScreenException {
        // If cool down is active, do not credit this as an additional failed attempt.
        // Simply, do not allow unlocking at all.
        if (isCoolDownPeriodActive()) {
            throw new AppLockScreenException(AppLockScreenException.TOO_MANY_FAILED_ATTEMPTS);
        }

        String correctPassCode = getAppPasscode();

        // No passcode means no lock, so any attempt unlocks.
        if (correctPassCode == null || correctPassCode.equals(passcodeAttempt)) {
            // Clear failed attempts, mark as unlocked
            failedAttempts = 0;
            firstFailedAttemptTimestamp = 0;
            Collect.getInstance().getWorkspaceManager().markAsUnlocked(mWorkspace.getRootFolderName());
            return;
        }

        // If (Now - FirstFailedAttemptTime) is > 1 minute, reset all the failed attempts metadata
        long interval = System.currentTimeMillis() - firstFailedAttemptTimestamp;
        // The window start begins at 0, so the first wrong attempt always opens a new 60-second
        // window. Example: failures at 0 s, 30 s and 59 s reach the limit, but a failure at 61 s
        // resets the count to 1.
        boolean hasLapsedOneMin = (interval / 1000) > 60 * FAILED_ATTEMPT_WINDOW_IN_MINUTES;

        if (hasLapsedOneMin) {
            failedAttempts = 0;
            firstFailedAttemptTimestamp = System.currentTimeMillis();
        }

        // Pre-increment, so the third failure inside the window falls through to the cool-down.
        if (++failedAttempts < MAX_FAILED_ATTEMPTS) {
            throw new AppLockScreenException(AppLockScreenException.WRONG_PASS_CODE);
        }

        // If the total number of allowed failed attempts has now been exhausted,
        // then set the cool-down timer (good for 5 minutes) and throw the cool down period error
        SharedPreferences.Editor editor = mWorkspace.getAdminSettings().edit();
        editor.putLong(AdminPreferencesActivity.KEY_WORKSPACE_PASSCODE_COOLDOWN_START_TIMESTAMP, System.currentTimeMillis());
        // Saved to the workspace settings so the cool-down is still enforced by other instances.
        editor.commit();
        throw new AppLockScreenException(AppLockScreenException.TOO_MANY_FAILED_ATTEMPTS);
    }

    /**
     * Returns the current workspace's app passcode, or null if it has none
     */
    public String getAppPasscode() {
        String passcode = mWorkspace.getAdminSettings().getString(AdminPreferencesActivity.KEY_WORKSPACE_PASSCODE, "");
        // A blank or whitespace-only passcode is treated as none.
        return StringUtils.defaultIfBlank(passcode, null);
    }

    public void clearAppPassCode() {
        SharedPreferences.Editor editor = mWorkspace.getAdminSettings().edit();
        editor.putString(AdminPreferencesActivity.KEY_WORKSPACE_PASSCODE, "");
        // A start time of 0 ends any running cool-down.
        editor.putLong(AdminPreferencesActivity.KEY_WORKSPACE_PASSCODE_COOLDOWN_START_TIMESTAMP, 0);
        editor.commit();
    }
}
