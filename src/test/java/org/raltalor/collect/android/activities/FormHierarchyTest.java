package org.raltalor.collect.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.OpenableColumns;

import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.report.CollectErrorHandler;

import java.io.File;
import java.io.FileOutputStream;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.GeoPointData;
import org.elrovex.core.model.data.GeoShapeData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.UncastData;
import org.elrovex.core.model.instance.InstanceInitializationFactory;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.xform.util.XFormUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.AppLauncher;
import org.raltalor.collect.android.application.Collect;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The hierarchy of a form being filled in (a name, a photo, a point, a trace and a shape on one
 * screen, a repeat with two members and notes), opened while the app holds its form controller.
 */
@RunWith(RobolectricTestRunner.class)
public class FormHierarchyTest {
    private final AppLauncher app = new AppLauncher();
    private FormEntryController entry;
    private FormController formController;
    private File instanceFolder;

    @Before
    public void setUp() {
        AppLauncher.device();
        FormDef form = XFormUtils.getFormFromInputStream(getClass().getResourceAsStream("/forms/visit.xml"));
        entry = new FormEntryController(new FormEntryModel(form));
        form.initialize(true, new InstanceInitializationFactory());
        instanceFolder = new File(Collect.getInstancesPath(), "visit_2024-05-02");
        instanceFolder.mkdirs();
        formController = new FormController(new File(Collect.getFormsPath(), "visit-media"), entry,
                new File(instanceFolder, "visit_2024-05-02.xml"), null, new CollectErrorHandler());
        Collect.getInstance().setFormController(formController);
        entry.saveAnswer(index("/visit[1]/name[1]"), new StringData("Ann"), true);
        entry.newRepeat(index("/visit[1]/member[1]"));
        entry.newRepeat(index("/visit[1]/member[2]"));
    }

    private FormIndex index(String reference) {
        return formController.findIndex(reference);
    }

    /** Opens the hierarchy at the form's current position and waits for its rows. */
    private void open(boolean resumeButton) {
        app.start(new Intent(RuntimeEnvironment.getApplication(), FormHierarchyHTMLActivity.class)
                .putExtra(FormHierarchyHTMLActivity.RESUME_BUTTON_AVAILABLE_EXTRA, resumeButton));
        app.step("wait");
    }

    private void assertLeftWith(FormIndex index) {
        Activity hierarchy = app.current();
        assertTrue(hierarchy.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(hierarchy).getResultCode());
        assertEquals(index, formController.getFormIndex());
    }

    @Test
    public void opensTheHierarchyOfTheFormAndJumpsToAQuestion() {
        formController.jumpToIndex(index("/visit[1]/photo[1]"));
        open(false);
        String screen = app.screen();
        assertTrue(screen, screen.startsWith("[FormHierarchyHTMLActivity] Collect > Visit")
                && screen.contains("WebView item \"Name\" \"Ann\"\n  WebView item \"Photo\"\n")
                && screen.contains("WebView item \"Member\"\n  WebView item \"Member (1)\"\n  WebView item \"Member (2)\"\n"
                + "  WebView item \"Notes on Ann\"\n"));
        // the page was built while the form stood elsewhere: the form is back where it was
        assertEquals(index("/visit[1]/photo[1]"), formController.getFormIndex());

        app.click("Notes on Ann");
        assertLeftWith(index("/visit[1]/notes[1]"));

        // a question of a field list opens the field list's screen
        open(false);
        app.click("Area");
        assertLeftWith(index("/visit[1]/shapes[1]"));
    }

    @Test
    public void goesUpOutOfARepeatInstanceAndIntoAnother() {
        formController.jumpToIndex(index("/visit[1]/member[2]/mage[1]"));
        open(false);
        String screen = app.screen();
        assertTrue(screen, screen.contains("WebView path \"Member (2)\"\n  WebView item \"Member name\"\n  WebView item \"Member age\"\n")
                && !screen.contains("Notes on Ann"));

        app.step("Go up");
        app.step("wait");
        screen = app.screen();
        assertTrue(screen, !screen.contains("WebView path") && screen.contains("WebView item \"Name\" \"Ann\"")
                && screen.contains("WebView item \"Member (1)\""));

        // a repeat instance's row shows that instance's rows and keeps the hierarchy open
        app.step("Member (1)");
        app.step("wait");
        screen = app.screen();
        assertTrue(screen, screen.startsWith("[FormHierarchyHTMLActivity]")
                && screen.contains("WebView path \"Member (1)\"\n  WebView item \"Member name\"\n"));
        app.step("Member age");
        assertLeftWith(index("/visit[1]/member[1]/mage[1]"));
    }

    @Test
    public void resumesWhereTheFormWasLeftWhenItWasSaved() {
        formController.jumpToIndex(index("/visit[1]/name[1]"));
        open(true);
        app.step("Resume");
        assertTrue(app.screen(), app.screen().contains("dialog:\n  DialogTitle \"An error occurred\"\n"
                + "  MaterialTextView \"There is no place to resume from.\""));
        app.step("OK");

        // saving keeps the position in the instance root's lastPosition attribute
        formController.getInstance().getRoot().setAttribute(null, "lastPosition",
                formController.getXPath(index("/visit[1]/member[2]/mname[1]")));
        app.step("Resume");
        assertLeftWith(index("/visit[1]/member[2]/mname[1]"));
    }

    @Test
    public void previewsAnImageAnswerInAViewer() throws Exception {
        File photo = new File(instanceFolder, "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        entry.saveAnswer(index("/visit[1]/photo[1]"), new StringData("photo.png"), true);
        open(false);
        assertTrue(app.screen(), app.screen().contains("WebView item \"Photo\" \"photo.png\" \"image preview\""));

        app.step("image preview");
        Intent view = app.unhandled.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // the viewer reads the answer's file through the app's file provider
        try (Cursor file = RuntimeEnvironment.getApplication().getContentResolver().query(view.getData(), null, null, null, null)) {
            file.moveToFirst();
            assertEquals("photo.png", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(photo.length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void previewsAPointATraceAndAShapeOnTheOsmMap() {
        entry.saveAnswer(index("/visit[1]/place[1]"), new GeoPointData(new double[]{12.5, -3.25, 100, 5}), true);
        entry.saveAnswer(index("/visit[1]/shapes[1]/route[1]"), new GeoShapeData().cast(new UncastData("12.5 -3.25 100 5;12.6 -3.2 110 5")), true);
        entry.saveAnswer(index("/visit[1]/shapes[1]/area[1]"),
                new GeoShapeData().cast(new UncastData("12.5 -3.25 100 5;12.6 -3.2 110 5;12.4 -3.1 0 0")), true);
        open(false);
        // Google's map needs Play services, which the device lacks
        app.step("View on map");
        assertTrue(app.screen(), app.screen().startsWith("[FormHierarchyHTMLActivity]")
                && app.screen().contains("dialog:\n  MaterialTextView \"Survey won't run without Google Play services"));
        app.step("OK");

        Collect.getWorkspaceGeneralSettings().edit().putString("map_sdk_behavior", "osm_maps").commit();
        app.step("View on map");
        String screen = app.screen();
        assertTrue(screen, screen.startsWith("[GeoPreviewOsmMapsActivity]") && screen.contains("MapView marker at 12.5, -3.25\n  Button \"Return\""));
        app.step("Return");
        app.step("View on map#2");
        assertTrue(app.screen(), app.screen().contains("MapView marker at 12.5, -3.25\n  MapView marker at 12.6, -3.2\n"
                + "  MapView line through 2 points\n"));
        app.step("Return");
        // the shape's line comes back to its first point
        app.step("View on map#3");
        assertTrue(app.screen(), app.screen().contains("MapView marker at 12.4, -3.1\n  MapView line through 4 points\n"));
    }
}
