package org.raltalor.collect.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.OpenableColumns;

import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.report.CollectErrorHandler;

import java.io.ByteArrayInputStream;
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
 * The previews of the answers a form's hierarchy shows (a photo, a point, a trace and a shape),
 * the hierarchy opened while the app holds the form's controller, the answers given as their
 * widgets give them.
 */
@RunWith(RobolectricTestRunner.class)
public class HierarchyPreviewsTest {
    private final AppLauncher app = new AppLauncher();
    private FormEntryController entry;
    private FormController formController;
    private File instanceFolder;

    @Before
    public void setUp() {
        AppLauncher.device();
        FormDef form = XFormUtils.getFormFromInputStream(getClass().getResourceAsStream("/forms/visit/visit.xml"));
        entry = new FormEntryController(new FormEntryModel(form));
        form.initialize(true, new InstanceInitializationFactory());
        instanceFolder = new File(Collect.getInstancesPath(), "visit_2024-05-02");
        instanceFolder.mkdirs();
        formController = new FormController(new File(Collect.getFormsPath(), "visit-media"), entry,
                new File(instanceFolder, "visit_2024-05-02.xml"), null, new CollectErrorHandler());
        Collect.getInstance().setFormController(formController);
    }

    private FormIndex index(String reference) {
        return formController.findIndex(reference);
    }

    /** Opens the hierarchy at the beginning of the form and waits for its rows. */
    private void open() {
        app.start(new Intent(RuntimeEnvironment.getApplication(), FormHierarchyHTMLActivity.class));
        app.step("wait");
    }

    @Test
    public void previewsAnImageAnswerInAViewer() throws Exception {
        File photo = new File(instanceFolder, "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        entry.saveAnswer(index("/visit[1]/photo[1]"), new StringData("photo.png"), true);
        open();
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
        open();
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

    @Test
    public void listsTheRowsOfNestedGroupsInFormOrder() {
        FormDef form = XFormUtils.getFormFromInputStream(new ByteArrayInputStream(("<h:html xmlns=\"http://www.w3.org/2002/xforms\" "
                + "xmlns:h=\"http://www.w3.org/1999/xhtml\"><h:head><h:title>N</h:title><model><instance><n id=\"n\"><a><b><c><q1/></c><q2/></b>"
                + "<q3/></a></n></instance></model></h:head><h:body><group ref=\"/n/a\" appearance=\"organized-closed\"><label>A</label>"
                + "<group ref=\"/n/a/b\" appearance=\"organized\"><label>B</label><group ref=\"/n/a/b/c\" appearance=\"organized\"><label>C</label>"
                + "<input ref=\"/n/a/b/c/q1\"><label>Q1</label></input></group><input ref=\"/n/a/b/q2\"><label>Q2</label></input></group>"
                + "<input ref=\"/n/a/q3\"><label>Q3</label></input></group></h:body></h:html>").getBytes()));
        form.initialize(true, new InstanceInitializationFactory());
        Collect.getInstance().setFormController(new FormController(instanceFolder, new FormEntryController(new FormEntryModel(form)),
                new File(instanceFolder, "n.xml"), null, new CollectErrorHandler()));
        open();
        assertTrue(app.screen(), app.screen().contains("\"A\"\n  WebView item \"B\"\n  WebView item \"C\"\n  WebView item \"Q1\"\n"
                + "  WebView item \"Q2\"\n  WebView item \"Q3\"\n"));
    }
}
