package com.torlatro.collect.android.phone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.AppLauncher;
import org.raltalor.collect.android.application.Collect;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultPhoneAppTest {

    @Test
    public void withTheSettingAlwaysTheAppAsksToBecomeTheDefaultPhoneAppAfterConsentAndWithNeverItAsksToStopOnLeaving() {
        RoleManager roleManager = RuntimeEnvironment.getApplication().getSystemService(RoleManager.class);
        AppLauncher app = new AppLauncher();
        app.start();
        app.dismissWelcome();
        app.step("Admin settings");
        app.step("Use as the default phone app");
        app.step("Always");
        app.step("back");

        // back in the main menu the app asks; declined, it insists
        String screen = app.screen();
        assertTrue(screen, screen.startsWith("[UserConsentActivity]") && screen.contains("\"Phone numbers\""));
        app.step("Disagree");
        screen = app.screen();
        assertTrue(screen, screen.startsWith("[MainMenuActivity]") && screen.contains("requires this app to be the default phone app"));
        app.step("Set as default");
        app.step("Agree");

        // the system asks the user, who accepts
        Activity menu = app.current();
        shadowOf(roleManager).addHeldRole(RoleManager.ROLE_DIALER);
        shadowOf(menu).receiveResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER), Activity.RESULT_OK, null);
        app.settle();
        assertTrue(Collect.getDefaultPhoneAppManagerInstance().isCollectDefaultPhoneApp(menu));
        assertFalse(app.screen(), app.screen().contains("requires this app"));

        // with the setting Never, leaving the app opens the default apps settings, and the app
        // closes once another phone app is chosen there
        app.step("Admin settings");
        app.step("Use as the default phone app");
        app.step("Never");
        app.step("back");
        app.step("back");
        assertFalse(menu.isFinishing());
        shadowOf(roleManager).removeHeldRole(RoleManager.ROLE_DIALER);
        shadowOf(menu).receiveResult(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS), Activity.RESULT_CANCELED, null);
        assertTrue(menu.isFinishing());
    }
}
