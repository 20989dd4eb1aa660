package org.raltalor.collect.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.torlatro.collect.util.FormUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.AppLauncher;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.robolectric.RobolectricTestRunner;

/**
 * Filling in forms as a user does, from the main menu: the demo form installed from the welcome,
 * filled in and finalized, saved and edited again, with its answers checked.
 */
@RunWith(RobolectricTestRunner.class)
public class FillFormTest {

    private final AppLauncher app = new AppLauncher();

    /** The app started with the demo forms installed from the welcome dialog. */
    private void startWithDemoForms() {
        app.start();
        app.step("Install the demo forms");
        app.step("OK");
        app.step("Continue anyway");
        app.step("wait");
    }

    /** The single instance's row: its column's value. */
    private static String instance(String column) {
        try (Cursor c = Collect.getInstance().getContentResolver().query(InstanceProviderAPI.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(c.getColumnIndex(column));
        }
    }

    /** Picks the day on the date question shown, as the user does on its picker. */
    private void pickDate(int year, int month, int day) {
        List<View> views = new ArrayList<>();
        views.add(app.current().getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof DatePicker) {
                ((DatePicker) views.get(i)).updateDate(year, month, day);
                return;
            }
            for (int j = 0; views.get(i) instanceof ViewGroup && j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                views.add(((ViewGroup) views.get(i)).getChildAt(j));
            }
        }
        throw new AssertionError("No date picker shows");
    }

    private static String instanceXml() throws Exception {
        return FileUtils.readFileToString(new File(instance("instanceFilePath")), StandardCharsets.UTF_8);
    }

    @Test
    public void theWelcomeInstallsTheDemoFormsThatFillBlankFormLists() {
        startWithDemoForms();
        app.step("Fill blank form");
        assertTrue(app.screen(), app.screen().contains("\"Demo household visit\""));
        app.step("Demo household visit");
        app.step("wait");
        assertTrue(app.screen(), app.screen().startsWith("[FormEntryActivity] Demo household visit") && app.screen().contains("\"Name\""));
    }

    @Test
    public void anAnswerBreakingItsConstraintOrARequiredQuestionLeftEmptyIsRefusedWithTheFormsMessage() {
        startWithDemoForms();
        app.step("Fill blank form");
        app.step("Demo household visit");
        app.step("wait");
        app.step("swipe left");
        assertTrue(app.screen(), app.screen().contains("\"Name\"") && app.screen().contains("toast: Please give the name."));
        app.step("type:Ann");
        app.step("swipe left");
        app.step("type:150");
        app.step("swipe left");
        assertTrue(app.screen(), app.screen().contains("\"Age\"") && app.screen().contains("toast: The age must be from 0 to 120."));
        app.step("type:40");
        app.step("swipe left");
        assertTrue(app.screen(), app.screen().contains("\"Height in metres\""));
    }
}
