package org.raltalor.collect.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.application.Collect;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkspacesDrawerTest {

    @Test
    public void workspacesAreAddedSwitchedThroughTheirLockScreenRenamedAndDeleted() {
        AppLauncher app = new AppLauncher();
        app.start();
        app.dismissWelcome();
        app.step("drawer");
        app.step("Add workspace");
        app.step("type:Workspace name=North");
        app.step("Save without connecting");
        app.dismissWelcome();
        assertEquals("North", Collect.getCurrentWorkspaceName());

        // the app passcode of North, set in its admin settings
        app.step("Admin settings");
        app.step("App passcode");
        app.step("type:Passcode=12");
        app.step("type:Passcode again=12");
        app.step("OK");
        assertTrue(app.screen(), app.screen().contains("toast: The passcode needs at least 4 characters."));
        app.step("type:Passcode=1234");
        app.step("type:Passcode again=1234");
        app.step("OK");
        app.step("back");

        app.step("drawer");
        app.step("Collect");
        assertEquals("Collect", Collect.getCurrentWorkspaceName());
        app.step("drawer");
        app.step("North");
        assertTrue(app.screen(), app.screen().startsWith("[AppLockScreenActivity] North"));
        app.step("type:1111");
        app.step("Unlock");
        assertTrue(app.screen(), app.screen().contains("Wrong passcode"));
        assertEquals("Collect", Collect.getCurrentWorkspaceName());
        app.step("type:1234");
        app.step("Unlock");
        assertTrue(app.screen(), app.screen().startsWith("[MainMenuActivity] North > Main menu"));

        app.step("drawer");
        app.step("Workspace menu#2");
        app.step("Rename");
        app.step("type:South");
        app.step("OK");
        assertTrue(app.screen(), app.screen().contains("South > Main menu"));

        app.step("Workspace menu#2");
        app.step("Delete");
        app.step("Delete");
        app.step("I know that all data of this workspace will be deleted");
        app.step("Delete for good");
        assertEquals("Collect", Collect.getCurrentWorkspaceName());
        assertFalse(app.screen(), app.screen().contains("South"));
    }
}
