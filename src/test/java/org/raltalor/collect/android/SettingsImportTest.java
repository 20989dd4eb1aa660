package org.raltalor.collect.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlatro.collect.android.storage.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.application.Collect;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsImportTest {

    @Test
    public void aSettingsFileDroppedIntoTheDataFolderIsInstalledAtStart() throws Exception {
        AppLauncher.device();
        File settingsFile = new File(Collect.getODKRootPath(), "collect.settings");
        HashMap<String, Object> general = new HashMap<>();
        general.put("username", "enumerator7");
        general.put("font_size", "25");
        HashMap<String, Object> admin = new HashMap<>();
        admin.put("get_blank", false);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(settingsFile))) {
            out.writeObject(general);
            out.writeObject(admin);
        }

        AppLauncher app = new AppLauncher();
        app.start();

        assertFalse(settingsFile.exists());
        assertEquals("enumerator7", Collect.getWorkspaceGeneralSettings().getString("username", null));
        assertEquals(25, Collect.getQuestionFontsize());
        assertFalse(Collect.getWorkspaceAdminSettings().getBoolean("get_blank", true));
        assertTrue(app.screen(), app.screen().contains("toast: Settings successfully loaded from file"));
    }

    @Test
    public void aSettingsFileRetriedWithoutMovingTheDataKeepsTheStorageLocation() throws Exception {
        AppLauncher.device();
        Collect.getWorkspaceGeneralSettings().edit().putString("client_name", "demo").commit();
        Collect.getWorkspaceAdminSettings().edit().putString("data_storage_location", "external").commit();
        File settingsFile = new File(Collect.getODKRootPath(), "collect.settings");
        settingsFile.getParentFile().mkdirs();
        HashMap<String, Object> admin = new HashMap<>();
        admin.put("data_storage_location", "internal");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(settingsFile))) {
            out.writeObject(new HashMap<String, Object>());
            out.writeObject(admin);
        }
        StorageManager.getInstance().markSettingsFileAsFailed(settingsFile);

        AppLauncher app = new AppLauncher();
        app.start();
        app.steps("Continue anyway", "Try again without moving the data", "OK");

        assertFalse(settingsFile.exists());
        assertEquals("external", Collect.getWorkspaceAdminSettings().getString("data_storage_location", null));
    }
}
