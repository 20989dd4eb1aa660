package org.raltalor.collect.android.cases;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.AppLauncher;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CasesListTest {

    private static AppLauncher startWithCases(String settingsJson) throws Exception {
        AppLauncher app = new AppLauncher();
        app.start();
        app.dismissWelcome();
        CasesTestData.allowCases();
        CasesTestData.installHouseholdForm();
        CasesTestData.plantCases(CasesTestData.CASES, settingsJson);
        ContentValues saved = new ContentValues();
        saved.put("displayName", "Jones visit");
        saved.put("instanceFilePath", "/tmp/jones.xml");
        saved.put("jrFormId", "household");
        saved.put("caseID", "c2");
        saved.put("status", "incomplete");
        Collect.getInstance().getContentResolver().insert(InstanceProviderAPI.CONTENT_URI, saved);
        app.step("back");
        app.start();
        return app;
    }

    private static void assertInOrder(String screen, String... texts) {
        int at = -1;
        for (String text : texts) {
            int next = screen.indexOf(text, at + 1);
            assertTrue(screen, next > at);
            at = next;
        }
    }

    @Test
    public void casesAreListedInTheirOrderWithTheirFormsAndFiltered() throws Exception {
        AppLauncher app = startWithCases(null);
        app.step("Manage cases");
        assertInOrder(app.screen(), "[CasesListActivity] Collect > Cases", "• Jones family", "Fill blank form", "Household",
                "Edit saved form", "Jones visit", "• Smith family");

        app.step("Filter");
        app.step("type:nice");
        assertInOrder(app.screen(), "• Brown family", "The form market is not on this device.");
        assertFalse(app.screen(), app.screen().contains("Jones"));
        app.step("type:nobody");
        assertTrue(app.screen(), app.screen().contains("No cases match nobody"));
    }

    @Test
    public void theTableShowsTheChosenColumnsSortsByAHeaderAndOpensACase() throws Exception {
        AppLauncher app = startWithCases("{\"displayMode\":\"table\",\"showFinalizedSentWhenTree\":false,"
                + "\"showColumnsWhenTable\":[\"label\",\"town\",\"scto_saved_count\"]}");
        app.step("Manage cases");
        assertInOrder(app.screen(), "[CasesTableActivity] Collect > Cases", "\"Label\"", "\"town\"", "\"# saved\"",
                "\"Jones family\"", "\"Lyon\"", "\"1\"", "\"Smith family\"", "\"Paris\"", "\"0\"", "\"Brown family\"");

        app.step("town");
        assertInOrder(app.screen(), "\"Lyon\"", "\"Nice\"", "\"Paris\"");
        app.step("town");
        assertInOrder(app.screen(), "\"Paris\"", "\"Nice\"", "\"Lyon\"");

        app.step("Jones family");
        assertInOrder(app.screen(), "[CasesListActivity]", "• Jones family", "Household", "Edit saved form", "Jones visit");
        assertFalse(app.screen(), app.screen().contains("Smith") || app.screen().contains("Refresh"));
    }

    @Test
    public void casesWithoutUsersRolesOrSortbyColumnsAreFoundByTheirOtherColumns() throws Exception {
        AppLauncher app = new AppLauncher();
        app.start();
        app.dismissWelcome();
        CasesTestData.allowCases();
        CasesTestData.plantCases("id,label,formids,town\nc1,Smith family,household,Paris\nc3,Brown family,market,Nice\n", null);
        app.step("back");
        app.start();
        app.steps("Manage cases", "Filter", "type:nice");
        assertTrue(app.screen(), app.screen().contains("• Brown family") && !app.screen().contains("Smith"));
    }
}
