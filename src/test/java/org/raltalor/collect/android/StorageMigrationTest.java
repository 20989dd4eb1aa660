package org.raltalor.collect.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.torlatro.collect.android.storage.DataLocation;
import com.torlatro.collect.android.storage.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The legacy workspace keeps its forms and instances in the shared TorlaTro folder; a settings file
 * that asks for internal storage, dropped into the import folder, moves them into app storage.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageMigrationTest {

    private static final String FORM = "<h:html xmlns:h=\"http://www.w3.org/1999/xhtml\"><h:head><h:title>Survey</h:title></h:head></h:html>";
    private static final String INSTANCE = "<data id=\"survey\"><name>Ada</name></data>";
    private static final String INSTANCE_PATH = "instances/survey_2024-05-01_10-00-00/survey_2024-05-01_10-00-00.xml";

    private final File legacy = new File(Environment.getExternalStorageDirectory(), "TorlaTro");
    private final File internal = new File(RuntimeEnvironment.getApplication().getFilesDir(), "TorlaTro");

    @Test
    public void formsAndInstancesMoveIntoAppStorageAndAreFoundThere() throws Exception {
        AppLauncher app = startWithLegacyWorkspace(50000, "internal");
        app.step("OK");
        app.step("wait");

        assertFalse(legacy.exists());
        assertEquals(internal.getAbsolutePath(), Collect.getODKRootPath());
        assertEquals(DataLocation.INTERNAL, StorageManager.getInstance().getCurrentDataLocation(app.current()));
        assertEquals(FORM, FileUtils.readFileToString(new File(internal, "forms/survey.xml"), "UTF-8"));
        assertEquals(INSTANCE, FileUtils.readFileToString(new File(internal, INSTANCE_PATH), "UTF-8"));
        assertEquals(5000, new File(internal, "instances/survey_2024-05-01_10-00-00/photo.jpg").length());
        assertEquals(new File(internal, "forms/survey.xml").getAbsolutePath(), column(FormsProviderAPI.CONTENT_URI, "formFilePath"));
        assertEquals(new File(internal, "forms/survey-media").getAbsolutePath(), column(FormsProviderAPI.CONTENT_URI, "formMediaPath"));
        assertEquals(new File(internal, INSTANCE_PATH).getAbsolutePath(), column(InstanceProviderAPI.CONTENT_URI, "instanceFilePath"));
        assertTrue(app.screen(), app.screen().contains("\"Send finalized form (1)\""));
    }

    @Test
    public void aFailedMigrationIsRolledBackToTheLegacyFolder() throws Exception {
        AppLauncher app = startWithLegacyWorkspace(50000, "internal");
        // the instances folder can't be made in app storage: a file of that name stands there
        FileUtils.writeStringToFile(new File(internal, "instances"), "in the way", "UTF-8");
        app.step("OK");
        app.step("wait");
        assertTrue(app.screen(), app.screen().startsWith("[DataMigrationActivity]"));
        assertTrue(app.screen(), app.screen().contains("The data could not be moved: "));
        assertTrue(new File(internal, "forms/survey.xml").exists());

        app.step("Move the data back");
        app.step("wait");

        assertTrue(app.screen(), app.screen().startsWith("[MainMenuActivity] Collect > Main menu"));
        assertFalse(internal.exists());
        assertEquals(DataLocation.LEGACY, StorageManager.getInstance().getCurrentDataLocation(app.current()));
        assertEquals(FORM, FileUtils.readFileToString(new File(legacy, "forms/survey.xml"), "UTF-8"));
        assertEquals(INSTANCE, FileUtils.readFileToString(new File(legacy, INSTANCE_PATH), "UTF-8"));
        assertEquals(new File(legacy, "forms/survey.xml").getAbsolutePath(), column(FormsProviderAPI.CONTENT_URI, "formFilePath"));
        assertEquals(new File(legacy, INSTANCE_PATH).getAbsolutePath(), column(InstanceProviderAPI.CONTENT_URI, "instanceFilePath"));
    }

    @Test
    public void theMigrationIsRefusedWhenAppStorageIsShort() throws Exception {
        AppLauncher app = startWithLegacyWorkspace(1, "internal");
        app.step("OK");

        assertTrue(app.screen(), app.screen().contains("Not enough internal storage: 4.0 KB free, "));
        app.step("OK");
        assertEquals(DataLocation.LEGACY, StorageManager.getInstance().getCurrentDataLocation(app.current()));
        assertEquals(FORM, FileUtils.readFileToString(new File(legacy, "forms/survey.xml"), "UTF-8"));
        assertTrue(new File(legacy, INSTANCE_PATH).exists());
        assertFalse(new File(internal, "forms").exists());
    }

    @Test
    public void aWorkspaceAddedBesideLegacyDataKeepsItsOwnFolderInAppStorage() throws Exception {
        AppLauncher app = startWithLegacyWorkspace(50000, "internal");
        app.step("Cancel");
        app.step("drawer");
        app.step("Add workspace");
        app.step("type:Workspace name=North");
        app.step("Save without connecting");

        assertEquals("North", Collect.getCurrentWorkspaceName());
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), Collect.getCurrentWorkspace().getRootFolderName()).getAbsolutePath(),
                Collect.getODKRootPath());
        assertEquals(0, new File(Collect.getFormsPath()).list().length);
    }

    @Test
    public void theMediaRowOfAnImageInASubfolderOfFormMediaFollowsItToExternalStorage() throws Exception {
        Robolectric.setupContentProvider(MediaRows.class, "media");
        File image = new File(legacy, "forms/survey-media/images/map.jpg");
        FileUtils.writeByteArrayToFile(image, new byte[100]);
        ContentValues imageRow = new ContentValues();
        imageRow.put(MediaStore.Images.Media.DATA, image.getAbsolutePath());
        Uri imageUri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageRow);
        File external = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "TorlaTro");
        ShadowStatFs.registerStats(external.getParentFile(), 100000, 50000, 50000);
        AppLauncher app = startWithLegacyWorkspace(50000, "external");
        app.step("OK");
        app.step("wait");

        assertEquals(external.getAbsolutePath(), Collect.getODKRootPath());
        assertEquals(new File(external, "forms/survey-media/images/map.jpg").getAbsolutePath(), column(imageUri, MediaStore.Images.Media.DATA));
    }

    /** The device's media store: one table of files, their ids and paths. */
    public static class MediaRows extends ContentProvider {
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("files", null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return db.update("files", values, "_id = ?", new String[]{uri.getLastPathSegment()});
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return db.delete("files", "_id = ?", new String[]{uri.getLastPathSegment()});
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * A configured legacy workspace with a form and a finalized instance (files and provider rows),
     * a settings file asking for the given data location in the import folder, and this many free
     * 4 KB blocks in app storage. Starts the app and confirms the settings file's install.
     */
    private AppLauncher startWithLegacyWorkspace(int freeInternalBlocks, String location) throws Exception {
        AppLauncher.device();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100000, freeInternalBlocks, freeInternalBlocks);
        File form = new File(legacy, "forms/survey.xml");
        FileUtils.writeStringToFile(form, FORM, "UTF-8");
        FileUtils.writeStringToFile(new File(legacy, "forms/survey-media/logo.txt"), "logo", "UTF-8");
        FileUtils.writeStringToFile(new File(legacy, INSTANCE_PATH), INSTANCE, "UTF-8");
        FileUtils.writeByteArrayToFile(new File(legacy, "instances/survey_2024-05-01_10-00-00/photo.jpg"), new byte[5000]);
        Collect.getWorkspaceGeneralSettings().edit().putString("client_name", "demo").commit();

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues formRow = new ContentValues();
        formRow.put("displayName", "Survey");
        formRow.put("displaySubtext", "");
        formRow.put("jrFormId", "survey");
        formRow.put("formFilePath", form.getAbsolutePath());
        formRow.put("formMediaPath", new File(legacy, "forms/survey-media").getAbsolutePath());
        formRow.put("jrcacheFilePath", new File(legacy, "cache/survey.formdef").getAbsolutePath());
        resolver.insert(FormsProviderAPI.CONTENT_URI, formRow);
        ContentValues instanceRow = new ContentValues();
        instanceRow.put("displayName", "Survey");
        instanceRow.put("jrFormId", "survey");
        instanceRow.put("instanceFilePath", new File(legacy, INSTANCE_PATH).getAbsolutePath());
        instanceRow.put("status", "complete");
        instanceRow.put("date", System.currentTimeMillis());
        resolver.insert(InstanceProviderAPI.CONTENT_URI, instanceRow);

        HashMap<String, Object> general = new HashMap<>();
        general.put("client_name", "demo");
        HashMap<String, Object> admin = new HashMap<>();
        admin.put("data_storage_location", location);
        File settings = new File(StorageManager.getInstance().getConfigurationFileDropFolder(RuntimeEnvironment.getApplication()), "collect.settings");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(settings))) {
            out.writeObject(general);
            out.writeObject(admin);
        }

        AppLauncher app = new AppLauncher();
        app.start();
        app.step("Continue anyway");
        assertTrue(app.screen(), app.screen().contains("The settings also move the data to " + location + " storage."));
        return app;
    }

    private static String column(Uri uri, String column) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }
}
