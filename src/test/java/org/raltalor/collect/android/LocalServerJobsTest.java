package org.raltalor.collect.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.torlatro.collect.android.R;
import com.torlatro.collect.util.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs done with the local server (stubs/server), each as a user does it from the launcher,
 * against the stand-in started on 127.0.0.1:7968 with a copy of its sample data folder.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalServerJobsTest {

    @Rule
    public final LocalServerRule server = new LocalServerRule();

    private final AppLauncher app = new AppLauncher();

    @Before
    public void startServer() throws Exception {
        server.start();
        app.start();
        app.dismissWelcome();
    }

    private void connect() {
        app.steps("Connect over local Wi-Fi", "OK", "wait", "OK");
    }

    private void serverSetting(String line) throws Exception {
        Files.write(new File(server.getData(), "server.properties").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A finalized instance as the app's saving leaves it: its XML file, a photo beside it, and its
     * row in the instances provider.
     */
    private Uri plantFinalizedInstance(String instanceId) throws Exception {
        File instanceFolder = new File(Collect.getInstancesPath(), "school_" + instanceId);
        instanceFolder.mkdirs();
        File xml = new File(instanceFolder, instanceFolder.getName() + ".xml");
        Files.write(xml.toPath(), ("<?xml version=\"1.0\"?><school id=\"school\" version=\"1\"><school_name>Hill</school_name>"
                + "<meta><instanceID>uuid:" + instanceId + "</instanceID></meta></school>").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(instanceFolder, "photo.jpg").toPath(), new byte[]{1, 2, 3});
        ContentValues values = new ContentValues();
        values.put("displayName", "School visit");
        values.put("instanceFilePath", xml.getAbsolutePath());
        values.put("jrFormId", "school");
        values.put("jrVersion", "1");
        values.put("status", "complete");
        return Collect.getInstance().getContentResolver().insert(InstanceProviderAPI.CONTENT_URI, values);
    }

    private static String status(Uri instance) {
        try (Cursor c = Collect.getInstance().getContentResolver().query(instance, new String[]{"status"}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void localWifiFindsTheServerAndTheAppsCallsGoThereUntilDisconnected() {
        app.steps("Connect over local Wi-Fi", "OK", "wait");
        String screen = app.screen();
        assertTrue(screen, screen.contains("Connected to a local server.") && screen.contains("Using the local server"));
        app.step("OK");
        assertEquals("http://127.0.0.1:7968", Utils.createClientUrl(Collect.getWorkspaceGeneralSettings(), Collect.getInstance()));
        assertEquals("local wi-fi", Utils.getConfiguredSourceInfo());

        app.steps("menu", "Disconnect from local Wi-Fi", "OK");
        assertTrue(app.screen(), app.screen().contains("No longer using the local server."));
        assertNull(Collect.getInstance().getHostBean());
    }

    @Test
    public void twoChosenBlankFormsAreDownloadedWithTheirMediaAndShowInFillBlankForm() throws Exception {
        connect();
        app.steps("Get blank form", "wait", "type:User name=demo", "type:Password=demo", "OK", "wait");
        String screen = app.screen();
        assertTrue(screen, screen.startsWith("[FormDownloadList]") && screen.contains("\"Household survey\"")
                && screen.contains("\"Market prices\"") && screen.contains("\"School visit\""));

        app.steps("Household survey", "Market prices", "Get selected", "wait");
        screen = app.screen();
        assertTrue(screen, screen.contains("Household survey: Success\nMarket prices: Success"));
        app.steps("OK", "Fill blank form");
        screen = app.screen();
        assertTrue(screen, screen.startsWith("[FormChooserList]") && screen.contains("\"Household survey\"")
                && screen.contains("\"Market prices\"") && !screen.contains("School visit"));
        assertArrayEquals(Files.readAllBytes(new File(server.getData(), "forms/household-media/house.png").toPath()),
                Files.readAllBytes(new File(Collect.getFormsPath(), "household-media/house.png").toPath()));
        assertTrue(new File(Collect.getFormsPath(), "market-media/banana.png").exists());
    }

    @Test
    public void aFailedDownloadLeavesTheInstalledFormAsItWas() throws Exception {
        connect();
        app.steps("Get blank form", "wait", "type:User name=demo", "type:Password=demo", "OK", "wait",
                "Household survey", "Get selected", "wait", "OK", "Get blank form", "wait");
        File installed = new File(Collect.getFormsPath(), "household.xml");
        byte[] before = Files.readAllBytes(installed.toPath());
        new File(server.getData(), "forms/household.xml").delete();
        app.steps("Household survey", "Get selected", "wait");
        assertTrue(app.screen(), app.screen().contains("Household survey: Not Found (404)"));
        assertArrayEquals(before, Files.readAllBytes(installed.toPath()));
    }

    @Test
    public void aFinalizedFormIsSentAndArrivesInTheServersFolder() throws Exception {
        connect();
        Uri instance = plantFinalizedInstance("s1");
        app.settle();
        serverSetting("user.demo=demo\nlicence.error=The server's licence has lapsed.");
        app.steps("Send finalized form (1)", "School visit", "Send selected", "wait");
        assertTrue(app.screen(), app.screen().contains("School visit: The server's licence has lapsed."));
        app.step("OK");
        assertEquals("submissionFailed", status(instance));

        serverSetting("user.demo=demo");
        app.steps("School visit", "Send selected", "wait");
        assertTrue(app.screen(), app.screen().contains("Server requires authentication"));
        app.steps("type:User name=demo", "type:Password=demo", "OK", "wait");
        assertTrue(app.screen(), app.screen().contains("School visit: Success"));
        app.step("OK");
        assertFalse(app.screen(), app.screen().contains("School visit"));

        File received = new File(server.getData(), "submissions/uuid_s1");
        assertTrue(new File(received, "school_s1.xml").exists());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(received, "photo.jpg").toPath()));
        assertEquals("submitted", status(instance));
    }

    @Test
    public void wrongOrExpiredCredentialsAreAskedAgainWithTheServersMessage() throws Exception {
        connect();
        app.steps("Get blank form", "wait", "type:User name=demo", "type:Password=wrong", "OK", "wait");
        String screen = app.screen();
        assertTrue(screen, screen.contains("Server requires authentication") && screen.contains("http://127.0.0.1:7968"));

        serverSetting("user.demo=demo\ncredentials.expired=Your password has expired.");
        app.steps("type:Password=demo", "OK", "wait");
        assertTrue(app.screen(), app.screen().contains("Server requires authentication") && app.screen().contains("Your password has expired."));

        serverSetting("user.demo=demo");
        app.steps("OK", "wait");
        screen = app.screen();
        assertTrue(screen, screen.contains("\"Household survey\"") && !screen.contains("Server requires authentication"));
    }

    @Test
    public void theMainMenusStatusFollowsAutomaticSendingAndTheServersLicenceRefusal() throws Exception {
        connect();
        app.steps("General settings", "User name", "type:demo", "OK", "Password", "type:demo", "OK",
                "Automatic send and receive", "Send automatically over Wi-Fi", "back", "wait", "Send and receive status");
        String screen = app.screen();
        assertTrue(screen, screen.contains("Connection: Connected to the server\n\nForms waiting to be sent: 0\n\n"
                + "Automatic sending: Automatic send and receive: over Wi-Fi only"));
        app.step("OK");
        // Sending is automatic and receiving is not, so the send/receive icon is the auto-manual one.
        assertEquals(R.drawable.sr_auto_manual_green,
                shadowOf(Collect.getInstance().getQueue().getSendReceiveMenu().getIcon()).getCreatedFromResId());

        Uri instance = plantFinalizedInstance("a1");
        app.steps("menu", "Disconnect from local Wi-Fi", "OK", "OK", "menu", "Connect over local Wi-Fi", "OK", "wait", "OK");
        assertEquals("submitted", status(instance));
        assertTrue(new File(server.getData(), "submissions/uuid_a1/school_a1.xml").exists());

        serverSetting("user.demo=demo\nlicence.error=The server's licence has lapsed.");
        app.steps("General settings", "back", "wait", "Send and receive status");
        screen = app.screen();
        assertTrue(screen, screen.contains("Connection: Connected to the server, with errors\n\n"
                + "Errors: The server's licence has lapsed."));
    }
}
