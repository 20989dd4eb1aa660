package org.raltalor.collect.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.application.Collect;
import org.robolectric.RobolectricTestRunner;

/**
 * Setting a device up from the server (quick setup, a workspace added and set up) and sending its
 * settings there, from the launcher, against the stand-in on a copy of its sample data folder
 * (server "demo", user demo/demo).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSetupTest {

    @Rule
    public final LocalServerRule server = new LocalServerRule();

    private final AppLauncher app = new AppLauncher();

    @Before
    public void startServer() throws Exception {
        server.start();
        app.start();
        app.dismissWelcome();
        app.steps("Connect over local Wi-Fi", "OK", "wait", "OK");
    }

    private void addWorkspaceSetUpFromTheServer(String name) {
        app.steps("drawer", "Add workspace", "type:Workspace name=" + name, "type:Server=demo", "type:User name=demo",
                "type:Password=demo", "Set up with the server", "wait");
    }

    /**
     * The welcome dialog shows for a workspace not set up yet (here one added after the device
     * found the local server).
     */
    @Test
    public void quickSetupFromTheWelcomeDialogInstallsTheServersSettingsAndForms() {
        app.steps("drawer", "Add workspace", "type:Workspace name=Field", "Save without connecting",
                "Quick setup with a server", "OK", "Continue anyway",
                "type:Server=demo", "type:User name=demo", "type:Password=demo", "Set up with the server", "wait");
        assertTrue(app.screen(), app.screen().contains("The settings were installed. 2 forms were downloaded.\n\n"
                + "Open \"Fill blank form\" to start a household survey."));
        app.step("OK");
        String screen = app.screen();
        assertTrue(screen, screen.startsWith("[MainMenuActivity] Field > Main menu") && !screen.contains("Delete saved form"));
        SharedPreferences general = Collect.getWorkspaceGeneralSettings();
        assertTrue(general.getBoolean("autosend_wifi", false));
        assertEquals("demo", general.getString("client_name", null));
        assertEquals("demo", general.getString("password", null));
        assertEquals("enumerator", Collect.getInstance().getAuthorizedIdentity().getRoleId());

        app.step("Fill blank form");
        screen = app.screen();
        assertTrue(screen, screen.contains("\"Household survey\"") && screen.contains("\"Market prices\"") && !screen.contains("School visit"));
    }

    @Test
    public void savingWithoutConnectingKeepsAPasswordTheAdminLocked() {
        app.steps("drawer", "Add workspace", "type:Workspace name=North", "Save without connecting");
        app.dismissWelcome();
        Collect.getWorkspaceAdminSettings().edit().putBoolean("change_password", false).commit();
        Collect.getWorkspaceGeneralSettings().edit().putString("password", "secret").commit();
        app.steps("drawer", "Tap to log in#2", "type:Server=demo", "type:User name=demo", "Save without connecting");
        assertEquals("secret", Collect.getWorkspaceGeneralSettings().getString("password", null));
    }

    @Test
    public void aWorkspaceAddedAndSetUpFromTheServerHasTheServersForms() {
        addWorkspaceSetUpFromTheServer("North");
        assertTrue(app.screen(), app.screen().contains("The settings were installed. 2 forms were downloaded."));
        app.steps("OK", "Continue anyway");
        assertEquals("North", Collect.getCurrentWorkspaceName());
        assertTrue(new File(Collect.getFormsPath(), "household.xml").exists());
        app.step("Fill blank form");
        String screen = app.screen();
        assertTrue(screen, screen.startsWith("[FormChooserList] North > Fill blank form") && screen.contains("\"Household survey\""));

        app.steps("back", "drawer", "Collect", "Fill blank form");
        assertFalse(app.screen(), app.screen().contains("Household survey"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theSettingsAreUploadedToTheServerWithoutTheCredentials() throws Exception {
        app.steps("General settings", "User name", "type:demo", "OK", "Password", "type:demo", "OK", "Text size", "29", "back",
                "Admin settings", "Upload the settings to the server", "wait");
        assertTrue(app.screen(), app.screen().contains("The settings were uploaded."));

        File[] uploads = new File(server.getData(), "setup/uploads").listFiles();
        assertEquals(1, uploads.length);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(uploads[0]))) {
            Map<String, ?> general = (Map<String, ?>) in.readObject();
            assertEquals("29", general.get("font_size"));
            assertFalse(general.containsKey("username") || general.containsKey("password"));
            assertNotNull(in.readObject());
        }
    }

    @Test
    public void theServersLicenceRefusalStopsTheSetup() throws Exception {
        Files.write(new File(server.getData(), "server.properties").toPath(),
                "user.demo=demo\nserver.name=demo\nrole.demo=enumerator\nlicence.error=The server's licence has lapsed.\n"
                        .getBytes(StandardCharsets.UTF_8));
        addWorkspaceSetUpFromTheServer("North");
        String screen = app.screen();
        assertTrue(screen, screen.contains("An error occurred") && screen.contains("The server's licence has lapsed."));
        assertFalse(new File(Collect.getFormsPath(), "household.xml").exists());
        assertFalse(Collect.getWorkspaceGeneralSettings().contains("autosend_wifi"));
    }
}
