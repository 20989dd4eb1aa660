package org.raltalor.collect.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlatro.collect.android.lockscreen.AppLockScreenException;
import com.torlatro.collect.android.lockscreen.AppLockScreenManager;
import com.torlatro.collect.android.workspace.Workspace;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.application.Collect;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AppPasscodeTest {

    @Rule
    public final LocalServerRule server = new LocalServerRule();

    private static int attempt(AppLockScreenManager manager, String passcode) {
        try {
            manager.unlockScreen(passcode);
            return 0;
        } catch (AppLockScreenException e) {
            return e.getErrorCode();
        }
    }

    /**
     * The lock screen manager is instrumented so that its clock is Robolectric's, moved on by
     * the test; that clock starts near 0, so it is first moved to a day after the epoch.
     */
    @Test
    @Config(instrumentedPackages = "com.torlatro.collect.android.lockscreen")
    public void threeWrongPasscodesWithinAMinuteLockForFiveMinutes() {
        AppLauncher.device();
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        Workspace workspace = Collect.getCurrentWorkspace();
        workspace.getAdminSettings().edit().putString("workspace_passcode", "1234").commit();
        AppLockScreenManager manager = new AppLockScreenManager(workspace);

        assertEquals(AppLockScreenException.WRONG_PASS_CODE, attempt(manager, "1111"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertEquals(AppLockScreenException.WRONG_PASS_CODE, attempt(manager, "2222"));
        assertEquals(AppLockScreenException.WRONG_PASS_CODE, attempt(manager, "3333"));
        assertEquals(AppLockScreenException.TOO_MANY_FAILED_ATTEMPTS, attempt(manager, "4444"));
        assertEquals(AppLockScreenException.TOO_MANY_FAILED_ATTEMPTS, attempt(manager, "1234"));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        assertTrue(new AppLockScreenManager(workspace).isCoolDownPeriodActive());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertEquals(0, attempt(manager, "1234"));
        assertTrue(Collect.getInstance().getWorkspaceManager().isWorkspaceAlreadyUnlocked(workspace.getRootFolderName()));
    }

    /**
     * Against the stand-in server (user demo/demo), which first refuses resets and then allows
     * them.
     */
    @Test
    public void aForgottenPasscodeIsResetWithTheServerCredentialsWhereTheServerAllowsIt() throws Exception {
        File serverSettings = new File(server.start().getData(), "server.properties");
        Files.write(serverSettings.toPath(), "user.demo=demo\n".getBytes(StandardCharsets.UTF_8));
        AppLauncher app = new AppLauncher();
        app.start();
        app.dismissWelcome();
        app.steps("drawer", "Add workspace", "type:Workspace name=North", "Save without connecting");
        app.dismissWelcome();
        Workspace north = Collect.getCurrentWorkspace();
        north.getAdminSettings().edit().putString("workspace_passcode", "1234").commit();
        app.steps("drawer", "Collect", "Connect over local Wi-Fi", "OK", "wait", "OK", "drawer", "North");
        assertTrue(app.screen(), app.screen().startsWith("[AppLockScreenActivity] North"));
        app.step("Forgot the passcode?");
        app.step("wait");
        assertTrue(app.screen(), app.screen().contains("The server does not allow this device to reset its passcode."));

        Files.write(serverSettings.toPath(), "user.demo=demo\npasscode.reset=true\n".getBytes(StandardCharsets.UTF_8));
        app.step("Forgot the passcode?");
        app.step("wait");
        app.step("type:User name=demo");
        app.step("type:Password=wrong");
        app.step("OK");
        app.step("wait");
        assertTrue(app.screen(), app.screen().contains("The passcode could not be reset"));
        app.step("Forgot the passcode?");
        app.step("wait");
        app.step("type:User name=demo");
        app.step("type:Password=demo");
        app.step("OK");
        app.step("wait");
        assertTrue(app.screen(), app.screen().startsWith("[MainMenuActivity] North > Main menu"));
        assertNull(new AppLockScreenManager(north).getAppPasscode());
    }
}
