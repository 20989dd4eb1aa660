package org.raltalor.collect.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.ViewGroup;

import com.torlatro.collect.android.R;
import com.torlatro.collect.android.provider.SCTOInstanceBackupProviderAPI;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.BackupUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.raltalor.collect.android.utilities.WebUtils;
import org.robolectric.RobolectricTestRunner;

import server.LocalServer;

/**
 * The error log and the crash report sent from it, backups of finalized forms with their restore,
 * and the recovery of forms left unsaved, as the main menu and the admin settings offer them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static AppLauncher start() {
        AppLauncher app = new AppLauncher();
        app.start();
        app.dismissWelcome();
        return app;
    }

    /**
     * The app started with the demo forms installed from the welcome.
     */
    private static AppLauncher startWithDemoForms() {
        AppLauncher app = new AppLauncher();
        app.start();
        app.installDemoForms();
        return app;
    }

    private static String instanceColumn(String column) {
        try (Cursor c = Collect.getInstance().getContentResolver().query(InstanceProviderAPI.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(c.getColumnIndex(column));
        }
    }

    @Test
    public void anUncaughtErrorLandsInErrorsTxt() throws Exception {
        AppLauncher app = start();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("the worker broke");
        });
        worker.start();
        worker.join();

        String errors = FileUtils.readFileToString(SCTOUncaughtExceptionHandler.getErrorsFile(app.current()), "UTF-8");
        assertTrue(errors, errors.contains("THIS IS A FATAL ERROR"));
        assertTrue(errors, errors.contains("java.lang.IllegalStateException: the worker broke"));
        assertTrue(errors, errors.contains("Package: com.torlatro.collect.android"));
    }

    /**
     * errors.txt, holding one error, sent from the admin settings to the local server serving that
     * data folder.
     */
    private static AppLauncher sendCrashReport(File data) throws Exception {
        LocalServer server = new LocalServer(data).start(LocalServer.DEFAULT_PORT);
        try {
            AppLauncher app = start();
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(new IllegalStateException("the cases could not be installed"), app.current());
            app.steps("Connect over local Wi-Fi", "OK", "wait", "OK", "Admin settings", "Send crash report", "wait");
            return app;
        } finally {
            server.stop();
            WebUtils.clearHttpConnectionManager();
        }
    }

    @Test
    public void theAdminSettingsSendTheErrorLogAsACrashReportToTheLocalServer() throws Exception {
        File data = folder.newFolder("server");
        FileUtils.copyDirectory(new File("stubs/server/data"), data);
        AppLauncher app = sendCrashReport(data);

        assertTrue(app.screen(), app.screen().contains("toast: The crash report was sent."));
        assertFalse(SCTOUncaughtExceptionHandler.getErrorsFile(app.current()).exists());
        File[] reports = new File(data, "crash-reports").listFiles();
        assertEquals(1, reports.length);
        assertEquals("Surveyv2.81", FileUtils.readFileToString(new File(reports[0], "app_name"), "UTF-8"));
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(reports[0], "crash_report.zip")))) {
            assertEquals("errors.txt", zip.getNextEntry().getName());
            String report = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(report, report.contains("java.lang.IllegalStateException: the cases could not be installed"));
        }
    }

    @Test
    public void aCrashReportTheServerRefusesIsKeptAndTheReasonShown() throws Exception {
        File data = folder.newFolder("server");
        FileUtils.writeStringToFile(new File(data, "server.properties"), "licence.error=Expired\n", "UTF-8");
        AppLauncher app = sendCrashReport(data);

        assertTrue(app.screen(), app.screen().contains("toast: Cannot submit crash report. Reason: Payment Required"));
        assertTrue(SCTOUncaughtExceptionHandler.getErrorsFile(app.current()).exists());
        assertFalse(new File(Collect.getCachePath(), "errors.txt.zip").exists());
    }

    /**
     * The app set up with a settings file (backups kept for a week, the restore offered), as an
     * admin sets a device up, and started with the demo forms.
     */
    private static AppLauncher startWithBackups() throws Exception {
        AppLauncher.device();
        HashMap<String, Object> general = new HashMap<>();
        general.put("auto_backup_days", "7");
        HashMap<String, Object> admin = new HashMap<>();
        admin.put("restore_data", true);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(Collect.getODKRootPath(), "collect.settings")))) {
            out.writeObject(general);
            out.writeObject(admin);
        }
        return startWithDemoForms();
    }

    private static void finalizeDemoForm(AppLauncher app, String name) {
        app.steps("Fill blank form", "Demo household visit", "wait", "type:" + name, "swipe left", "type:35", "swipe left", "swipe left",
                "swipe left", "swipe left", "swipe left", "swipe left", "Do not add", "Save form and exit", "wait", "Exit");
    }

    @Test
    public void aFinalizedFormIsBackedUpAndRestoredAfterItWasDeleted() throws Exception {
        AppLauncher app = startWithBackups();
        finalizeDemoForm(app, "Ann");
        File instance = new File(instanceColumn("instanceFilePath"));
        String xml = FileUtils.readFileToString(instance, "UTF-8");

        app.steps("Delete saved form", "Visit: Ann", "Delete selected", "Delete", "wait");
        assertFalse(instance.exists());
        app.steps("back", "Restore data");
        assertTrue(app.screen(), app.screen().contains("Restore 1 backed-up forms?"));
        app.step("Restore");

        assertTrue(app.screen(), app.screen().contains("toast: 1 forms were restored."));
        assertEquals(xml, FileUtils.readFileToString(instance, "UTF-8"));
        assertEquals("complete", instanceColumn("status"));
        assertEquals("Visit: Ann", instanceColumn("displayName"));
        app.start();
        assertTrue(app.screen(), app.screen().contains("\"Send finalized form (1)\""));
    }

    @Test
    public void restoreDataIsInTheMenuOpenedAfterTheAdminSettingsAllowIt() {
        AppLauncher app = start();
        app.steps("menu", "Admin settings", "Restore data", "back", "menu", "Restore data");
        assertTrue(app.screen(), app.screen().contains("Backups are not turned on."));
        app.steps("OK", "menu", "Admin settings", "Restore data", "back", "menu");
        assertFalse(app.click("Restore data"));
    }

    @Test
    public void aBackupOlderThanTheConfiguredDaysIsRemovedWhenAFormIsFinalized() throws Exception {
        AppLauncher app = startWithBackups();
        finalizeDemoForm(app, "Ann");
        ContentValues eightDaysAgo = new ContentValues();
        eightDaysAgo.put("date", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        Collect.getInstance().getContentResolver().update(SCTOInstanceBackupProviderAPI.CONTENT_URI, eightDaysAgo, null, null);

        finalizeDemoForm(app, "Bo");
        app.step("Restore data");
        assertTrue(app.screen(), app.screen().contains("Restore 1 backed-up forms?"));
        String[] backups = BackupUtils.getInstancesBackupLocation(Collect.getInstance().getFilesDir()).list();
        try (Cursor c = Collect.getInstance().getContentResolver().query(InstanceProviderAPI.CONTENT_URI, null,
                "displayName=?", new String[]{"Visit: Bo"}, null)) {
            c.moveToFirst();
            assertArrayEquals(new String[]{new File(c.getString(c.getColumnIndex("instanceFilePath"))).getParentFile().getName()}, backups);
        }
    }

    @Test
    public void aFormLeftUnsavedIsRestoredFromItsSavePointAsASavedForm() throws Exception {
        AppLauncher app = startWithDemoForms();
        app.steps("Fill blank form", "Demo household visit", "wait", "type:Ann", "swipe left", "type:35", "swipe left", "wait");
        // the app is started again, the form left as it was, never saved
        app.start();
        app.step("Restore unsaved forms");
        String screen = app.screen();
        assertTrue(screen, screen.contains("Instance name: Visit: Ann\nSaved at "));
        ((ViewGroup) ((ViewGroup) app.topView().findViewById(R.id.orphanContainer)).getChildAt(0)).getChildAt(0).performClick();
        app.settle();
        app.step("wait");

        assertTrue(app.screen(), app.screen().startsWith("[FormEntryActivity] Demo household visit"));
        assertEquals("incomplete", instanceColumn("status"));
        assertEquals("Visit: Ann", instanceColumn("displayName"));
        String xml = FileUtils.readFileToString(new File(instanceColumn("instanceFilePath")), "UTF-8");
        assertTrue(xml, xml.contains("<name>Ann</name>") && xml.contains("<age>35</age>"));
        app.step("back");
        app.step("Ignore changes");
        assertTrue(app.screen(), app.screen().contains("\"Edit saved form (1)\""));
        app.step("Restore unsaved forms");
        assertTrue(app.screen(), app.screen().contains("toast: There is nothing to restore."));
    }
}
