package org.raltalor.collect.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.ViewGroup;

import com.torlatro.collect.android.R;
import com.torlatro.collect.common.tasks.BaseSaveToDiskTask;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;
import com.torlatro.collect.util.BackupUtils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.raltalor.collect.android.tasks.DiskSyncTask;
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

    private static final String NAME = "household_2024-01-01_10-00-00";
    private static final String INSTANCE = "<hh id=\"household\" version=\"3\"><name>Ada</name>"
            + "<meta><instanceName>Ada's home</instanceName></meta></hh>";

    private static AppLauncher start() {
        AppLauncher app = new AppLauncher();
        app.start();
        app.dismissWelcome();
        return app;
    }

    /**
     * The household form in the forms folder, registered as the forms lists do.
     */
    private static void installForm(AppLauncher app) throws Exception {
        FileUtils.copyInputStreamToFile(ReportsTest.class.getResourceAsStream("/forms/household.xml"),
                new File(Collect.getFormsPath(), "household.xml"));
        new DiskSyncTask(app.current()).execute();
        app.step("wait");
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

    @Test
    public void theAdminSettingsSendTheErrorLogAsACrashReportToTheLocalServer() throws Exception {
        File data = folder.newFolder("server");
        FileUtils.copyDirectory(new File("stubs/server/data"), data);
        LocalServer server = new LocalServer(data).start(LocalServer.DEFAULT_PORT);
        try {
            AppLauncher app = start();
            SCTOUncaughtExceptionHandler.appendToErrorsTxt(new IllegalStateException("the cases could not be installed"), app.current());
            for (String step : new String[]{"Connect over local Wi-Fi", "OK", "wait", "OK", "Admin settings", "Send crash report", "wait"}) {
                app.step(step);
            }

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
        } finally {
            server.stop();
            WebUtils.clearHttpConnectionManager();
        }
    }

    @Test
    public void aFinalizedFormIsBackedUpAndRestoredAfterItWasDeleted() throws Exception {
        AppLauncher app = start();
        Collect.getWorkspaceGeneralSettings().edit().putString("auto_backup_days", "7").commit();
        for (String step : new String[]{"Admin settings", "Restore data", "back"}) {
            app.step(step);
        }
        installForm(app);
        File instance = new File(Collect.getInstancesPath(), NAME + "/" + NAME + ".xml");
        FileUtils.writeStringToFile(instance, INSTANCE, "UTF-8");
        ContentValues values = new ContentValues();
        values.put("displayName", "Ada's home");
        values.put("instanceFilePath", instance.getAbsolutePath());
        values.put("jrFormId", "household");
        values.put("jrVersion", "3");
        values.put("status", "complete");
        Collect.getInstance().getContentResolver().insert(InstanceProviderAPI.CONTENT_URI, values);
        // what FormFinalizer does when it finalizes with backups on
        BackupUtils.backupFolder(instance.getParentFile(), Collect.getInstance().getFilesDir());
        BackupUtils.backupMetadata(instance.getAbsolutePath(), Collect.getInstance());
        BackupUtils.removeBackupsOlderThan(7);

        FileUtils.deleteDirectory(instance.getParentFile());
        Collect.getInstance().getContentResolver().delete(InstanceProviderAPI.CONTENT_URI, null, null);
        app.step("back");
        app.start();
        app.step("Restore data");
        assertTrue(app.screen(), app.screen().contains("Restore 1 backed-up forms?"));
        app.step("Restore");

        assertTrue(app.screen(), app.screen().contains("toast: 1 forms were restored."));
        assertEquals(INSTANCE, FileUtils.readFileToString(instance, "UTF-8"));
        assertEquals("complete", instanceColumn("status"));
        assertEquals("Ada's home", instanceColumn("displayName"));
        app.step("back");
        app.start();
        assertTrue(app.screen(), app.screen().contains("\"Send finalized form (1)\""));
    }

    @Test
    public void anOrphanSavePointIsRestoredAsASavedForm() throws Exception {
        AppLauncher app = start();
        installForm(app);
        File instance = new File(Collect.getInstancesPath(), NAME + "/" + NAME + ".xml");
        // the save point the form screen leaves until the form is saved
        File savePoint = BaseSaveToDiskTask.savepointFile(instance, Collect.getCachePath());
        FileUtils.writeStringToFile(savePoint, INSTANCE, "UTF-8");

        app.step("Restore unsaved forms");
        String screen = app.screen();
        assertTrue(screen, screen.contains("Instance name: Ada's home\nSaved at "));
        assertTrue(screen, screen.contains("\nForm id:household\nForm version:3"));
        ((ViewGroup) ((ViewGroup) app.topView().findViewById(R.id.orphanContainer)).getChildAt(0)).getChildAt(0).performClick();
        app.settle();

        assertFalse(savePoint.exists());
        assertEquals(INSTANCE, FileUtils.readFileToString(instance, "UTF-8"));
        assertEquals("incomplete", instanceColumn("status"));
        assertEquals("Ada's home", instanceColumn("displayName"));
        assertEquals("household", instanceColumn("jrFormId"));
        app.step("back");
        app.start();
        assertTrue(app.screen(), app.screen().contains("\"Edit saved form (1)\""));
    }
}
