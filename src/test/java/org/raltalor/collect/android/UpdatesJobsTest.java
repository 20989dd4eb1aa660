package org.raltalor.collect.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.torlatro.collect.update.FormUpdateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.robolectric.RobolectricTestRunner;

/**
 * Form updates, form packages and deleting forms, each as a user does it from the launcher; the
 * updates against the local server (stubs/server) on a copy of its sample data folder.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatesJobsTest {

    private static final File SAMPLE_FORMS = new File("stubs/server/data/forms");

    @Rule
    public final LocalServerRule server = new LocalServerRule();

    private final AppLauncher app = new AppLauncher();

    @Before
    public void start() throws Exception {
        server.start();
        app.start();
        app.dismissWelcome();
    }

    @After
    public void stop() {
        // The update checks run on a scheduler that outlives the app of one test.
        Collect.getWorkspaceGeneralSettings().edit().putBoolean("autoupdate_wifi", false).commit();
        FormUpdateUtils.checkFeatureState(false, 0);
    }

    private static String versions(String formId) {
        StringBuilder versions = new StringBuilder();
        try (Cursor c = Collect.getInstance().getContentResolver().query(FormsProviderAPI.CONTENT_URI,
                new String[]{"jrVersion"}, "jrFormId=?", new String[]{formId}, "jrVersion")) {
            while (c.moveToNext()) {
                versions.append(versions.length() > 0 ? "," : "").append(c.getString(0));
            }
        }
        return versions.toString();
    }

    /**
     * A saved form as the app's saving leaves it: its folder in the instances folder and its row.
     */
    private static File plantSavedForm(String formId, String title, String status) throws Exception {
        File instanceFolder = new File(Collect.getInstancesPath(), formId + "_2026-01-05_10-00-00");
        instanceFolder.mkdirs();
        File xml = new File(instanceFolder, instanceFolder.getName() + ".xml");
        Files.write(xml.toPath(), ("<" + formId + " id=\"" + formId + "\" version=\"1\"/>").getBytes(StandardCharsets.UTF_8));
        ContentValues values = new ContentValues();
        values.put("displayName", title);
        values.put("displaySubtext", "Saved on Mon, Jan 05, 2026");
        values.put("instanceFilePath", xml.getAbsolutePath());
        values.put("jrFormId", formId);
        values.put("jrVersion", "1");
        values.put("status", status);
        Collect.getInstance().getContentResolver().insert(InstanceProviderAPI.CONTENT_URI, values);
        return instanceFolder;
    }

    @Test
    public void aFormChangedOnTheServerIsFoundByTheAutomaticCheckAndInstalledBesideTheOldVersion() throws Exception {
        app.steps("Connect over local Wi-Fi", "OK", "wait", "OK", "Get blank form", "wait", "type:User name=demo",
                "type:Password=demo", "OK", "wait", "School visit", "Get selected", "wait", "OK");
        File school = new File(server.getData(), "forms/school.xml");
        Files.write(school.toPath(), new String(Files.readAllBytes(school.toPath()), StandardCharsets.UTF_8)
                .replace("version=\"1\"", "version=\"2\"").getBytes(StandardCharsets.UTF_8));

        app.steps("General settings", "User name", "type:demo", "OK", "Password", "type:demo", "OK",
                "Update forms automatically over Wi-Fi", "back", "wait");
        app.steps("Install form updates (1)");
        String screen = app.screen();
        assertTrue(screen, screen.startsWith("[FormUpdatesList]") && screen.contains("\"School visit\"")
                && screen.contains("\"Version 2\""));

        app.steps("School visit", "Install", "wait");
        assertTrue(app.screen(), app.screen().contains("school: Update installed."));
        app.step("OK");
        assertFalse(app.screen(), app.screen().contains("Install form updates"));
        assertEquals("1,2", versions("school"));
        assertTrue(new String(Files.readAllBytes(new File(Collect.getFormsPath(), "school.xml").toPath()),
                StandardCharsets.UTF_8).contains("version=\"1\""));
    }

    @Test
    public void aFormPackageDroppedIntoTheDataFolderIsInstalledFromTheMainMenu() throws Exception {
        File zip = new File(Collect.getODKRootPath(), "household-package.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"household.xml", "household-media/house.png"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(Files.readAllBytes(new File(SAMPLE_FORMS, name).toPath()));
            }
        }
        app.step("wait");
        app.steps("Install form packages (1)");
        assertTrue(app.screen(), app.screen().contains("Install 1 form packages?"));

        app.steps("Install", "wait");
        assertTrue(app.screen(), app.screen().contains("The form packages were installed."));
        app.steps("OK", "Fill blank form");
        assertTrue(app.screen(), app.screen().contains("\"Household survey\""));
        assertFalse(zip.exists());
        assertTrue(new File(Collect.getFormsPath(), "household-media/house.png").exists());
    }

    @Test
    public void savedAndBlankFormsAreDeletedWithTheirFilesOnceConfirmed() throws Exception {
        FileUtils.copyFileToDirectory(new File(SAMPLE_FORMS, "school.xml"), new File(Collect.getFormsPath()));
        FileUtils.copyFileToDirectory(new File(SAMPLE_FORMS, "market.xml"), new File(Collect.getFormsPath()));
        File saved = plantSavedForm("market", "Market prices", "complete");

        app.steps("Delete saved form", "Market prices", "Delete selected");
        assertTrue(app.screen(), app.screen().contains("Delete 1 selected forms?"));
        app.step("Delete");
        app.step("wait");
        assertTrue(app.screen(), app.screen().contains("toast: 1 forms deleted."));
        assertFalse(saved.exists());
        try (Cursor c = Collect.getInstance().getContentResolver().query(InstanceProviderAPI.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }

        app.steps("Blank forms", "wait", "School visit", "Delete selected", "Delete");
        app.step("wait");
        assertTrue(app.screen(), app.screen().contains("toast: 1 forms deleted.") && !app.screen().contains("School visit"));
        assertFalse(new File(Collect.getFormsPath(), "school.xml").exists());
        app.steps("back", "Fill blank form");
        assertTrue(app.screen(), app.screen().contains("\"Market prices\"") && !app.screen().contains("School visit"));
    }

    @Test
    public void aBlankFormWithSavedFormsNotFinalizedIsNotDeleted() throws Exception {
        FileUtils.copyFileToDirectory(new File(SAMPLE_FORMS, "school.xml"), new File(Collect.getFormsPath()));
        plantSavedForm("school", "School visit", "incomplete");

        app.steps("Delete saved form", "Blank forms", "wait", "School visit", "Delete selected", "Delete", "wait");
        String screen = app.screen();
        assertTrue(screen, screen.contains("These blank forms cannot be deleted: 1 saved forms")
                && screen.contains("Form: School visit\nVersion 1"));
        assertEquals("1", versions("school"));
        assertTrue(new File(Collect.getFormsPath(), "school.xml").exists());
    }

    @Test
    public void theCleanUpAfterUpdatesKeepsTheDatasetsOfAFormInstalledFromTwoServers() throws Exception {
        for (String server : new String[]{"a", "b"}) {
            for (String formId : new String[]{"school", server}) {
                ContentValues values = new ContentValues();
                for (String column : new String[]{"displayName", "displaySubtext", "formMediaPath", "formFilePath", "jrcacheFilePath"}) {
                    values.put(column, server + formId);
                }
                values.put("jrFormId", formId);
                values.put("jrVersion", "1");
                values.put("serverInfo", server + ".torlatro.com");
                values.put("description", formId.equals("school") ? "{\"datasets\":[{\"id\":\"ds" + server
                        + "\",\"title\":\"Schools\",\"version\":1,\"timestamp\":1}]}" : null);
                Collect.getInstance().getContentResolver().insert(FormsProviderAPI.CONTENT_URI, values);
            }
            FileUtils.writeStringToFile(new File(Collect.getServerSharedDatasetPath(server), "ds" + server + ".csv"), "id\n", StandardCharsets.UTF_8);
        }
        com.torlatro.collect.util.FormUtils.cleanUpUnusedSharedDatasets();
        assertTrue(new File(Collect.getServerSharedDatasetPath("a"), "dsa.csv").exists());
        assertTrue(new File(Collect.getServerSharedDatasetPath("b"), "dsb.csv").exists());
    }
}
