package org.raltalor.collect.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.torlatro.collect.android.lockscreen.AppLockScreenException;
import com.torlatro.collect.android.lockscreen.AppLockScreenManager;
import com.torlatro.collect.android.workspace.Workspace;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.application.Collect;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AppPasscodeTest {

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

    @Test
    public void aForgottenPasscodeIsResetWithTheServerCredentialsOverLocalWifi() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 7968), 0);
        String expected = "Basic " + Base64.getEncoder().encodeToString("ana:pw".getBytes(StandardCharsets.UTF_8));
        server.createContext("/allow-app-passcode-reset", exchange -> {
            byte[] body = "true".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/formList", exchange -> {
            if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"survey\"");
                exchange.sendResponseHeaders(401, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            AppLauncher app = new AppLauncher();
            app.start();
            app.dismissWelcome();
            for (String step : new String[]{"drawer", "Add workspace", "type:Workspace name=North", "Save without connecting"}) {
                app.step(step);
            }
            app.dismissWelcome();
            Workspace north = Collect.getCurrentWorkspace();
            north.getAdminSettings().edit().putString("workspace_passcode", "1234").commit();
            for (String step : new String[]{"drawer", "Collect", "Connect over local Wi-Fi", "OK", "wait", "OK", "drawer", "North"}) {
                app.step(step);
            }
            assertTrue(app.screen(), app.screen().startsWith("[AppLockScreenActivity] North"));
            app.step("Forgot the passcode?");
            app.step("wait");
            app.step("type:User name=ana");
            app.step("type:Password=wrong");
            app.step("OK");
            app.step("wait");
            assertTrue(app.screen(), app.screen().contains("The passcode could not be reset"));
            app.step("Forgot the passcode?");
            app.step("wait");
            app.step("type:User name=ana");
            app.step("type:Password=pw");
            app.step("OK");
            app.step("wait");
            assertTrue(app.screen(), app.screen().startsWith("[MainMenuActivity] North > Main menu"));
            assertNull(new AppLockScreenManager(north).getAppPasscode());
        } finally {
            server.stop(0);
        }
    }
}
