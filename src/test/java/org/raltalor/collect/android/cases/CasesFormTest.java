package org.raltalor.collect.android.cases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.AppLauncher;
import org.raltalor.collect.android.LocalServerRule;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CasesFormTest {

    @Rule
    public final LocalServerRule server = new LocalServerRule();

    @Test
    public void aCasesFormIsCheckedForAnUpdateOpenedWithItsCaseAndFinalizedUnderTheCase() throws Exception {
        File data = server.start().getData();
        AppLauncher app = new AppLauncher();
        app.start();
        app.dismissWelcome();
        app.steps("Admin settings", "Manage cases", "back", "Connect over local Wi-Fi", "OK", "wait", "OK",
                "Get blank form", "wait", "type:User name=demo", "type:Password=demo", "OK", "wait", "Household survey", "Get selected",
                "wait", "OK", "back", "General settings", "Update forms automatically over Wi-Fi",
                "Check for a form update before opening a form", "back", "Manage cases", "wait");
        assertTrue(app.screen(), app.screen().contains("• Okafor household") && app.screen().contains("Household survey"));
        // the server has a newer version of the form by now
        File form = new File(data, "forms/household.xml");
        FileUtils.writeStringToFile(form, FileUtils.readFileToString(form, "UTF-8").replace("version=\"1\"", "version=\"2\""), "UTF-8");
        app.step("Household survey");
        app.step("wait");
        assertTrue(app.screen(), app.screen().contains("An update of this form is ready. Install it now?"));
        app.steps("Install", "wait", "swipe left", "type:Ada Okafor", "swipe left", "type:5", "swipe left", "Well", "swipe left");
        assertTrue(app.screen(), app.screen().startsWith("[FormEntryActivity] Household survey") && app.screen().contains("Mark form as finalized"));
        app.step("Save form and exit");
        app.step("wait");
        String screen = app.screen();
        int okafor = screen.indexOf("• Okafor household");
        int finalized = screen.indexOf("Finalized forms");
        int mensah = screen.indexOf("• Mensah household");
        assertTrue(screen, screen.startsWith("[CasesListActivity]") && okafor >= 0 && finalized > okafor && (mensah < 0 || finalized < mensah));
        try (Cursor c = Collect.getInstance().getContentResolver().query(InstanceProviderAPI.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("h1", c.getString(c.getColumnIndex("caseID")));
            assertEquals("complete", c.getString(c.getColumnIndex("status")));
            assertEquals("2", c.getString(c.getColumnIndex("jrVersion")));
        }
    }
}
