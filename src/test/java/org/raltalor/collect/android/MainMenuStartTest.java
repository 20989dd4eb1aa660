package org.raltalor.collect.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuStartTest {

    @Test
    public void unconfiguredDeviceIsWelcomedAndTheMenuShowsTheAllowedButtonsWithTheirCounts() {
        AppLauncher app = new AppLauncher();
        app.start();
        assertTrue(app.screen(), app.screen().contains("This device is not set up yet."));
        app.dismissWelcome();
        assertTrue(app.screen(), app.screen().contains("\"Fill blank form\"") && app.screen().contains("\"Send finalized form\""));

        Collect.getWorkspaceAdminSettings().edit().putBoolean("fill_blank_form", false).commit();
        for (String status : new String[]{"complete", "submissionFailed", "incomplete"}) {
            ContentValues values = new ContentValues();
            values.put("displayName", "Household");
            values.put("instanceFilePath", "/tmp/household.xml");
            values.put("jrFormId", "household");
            values.put("status", status);
            Collect.getInstance().getContentResolver().insert(InstanceProviderAPI.CONTENT_URI, values);
        }
        app.step("back");
        app.start();

        String screen = app.screen();
        assertFalse(screen, screen.contains("Fill blank form"));
        assertTrue(screen, screen.contains("\"Send finalized form (2)\""));
        assertTrue(screen, screen.contains("\"Edit saved form (1)\""));
        assertFalse(screen, screen.contains("This device is not set up yet."));
    }
}
