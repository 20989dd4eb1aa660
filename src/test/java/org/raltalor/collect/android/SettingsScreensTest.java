package org.raltalor.collect.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.application.Collect;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void generalAdminAppWideSettingsAboutAndLicencesOpenTheAdminSettingsBehindTheirPassword() {
        AppLauncher app = new AppLauncher();
        app.start();
        app.dismissWelcome();
        app.step("General settings");
        String screen = app.screen();
        assertTrue(screen, screen.startsWith("[PreferencesActivity] Collect > General settings") && screen.contains("\"User name\""));
        app.step("back");

        // with an app passcode, the user name is edited only after the passcode
        Collect.getWorkspaceAdminSettings().edit().putString("workspace_passcode", "1234").commit();
        app.step("General settings");
        app.step("User name");
        app.step("type:9999");
        app.step("OK");
        assertTrue(app.screen(), app.screen().contains("toast: Incorrect passcode"));
        app.step("type:1234");
        app.step("OK");
        app.step("type:enumerator7");
        app.step("OK");
        assertEquals("enumerator7", Collect.getWorkspaceGeneralSettings().getString("username", null));
        app.step("back");

        Collect.getWorkspaceAdminSettings().edit().putString("admin_pw", "secret").commit();
        app.step("Admin settings");
        app.step("type:wrong");
        app.step("OK");
        screen = app.screen();
        assertTrue(screen, screen.startsWith("[MainMenuActivity]") && screen.contains("toast: Incorrect admin password"));
        app.step("Admin settings");
        app.step("type:secret");
        app.step("OK");
        screen = app.screen();
        assertTrue(screen, screen.startsWith("[AdminPreferencesActivity] Collect > Admin settings") && screen.contains("\"App passcode\""));
        app.step("Manage cases");
        assertTrue(Collect.getWorkspaceAdminSettings().getBoolean("manage_cases", false));
        app.step("back");

        app.step("drawer");
        app.step("App-wide settings");
        app.step("Debug mode");
        assertTrue(Collect.getAppWideSettings().getBoolean("debug_mode", false));
        app.step("back");
        app.step("drawer");
        app.step("About");
        assertTrue(app.screen(), app.screen().contains("Version: 2.81.4"));
        app.step("Open-source licences (2012-24)");
        assertEquals("OpenSourceLicensesActivity", app.current().getClass().getSimpleName());
    }
}
