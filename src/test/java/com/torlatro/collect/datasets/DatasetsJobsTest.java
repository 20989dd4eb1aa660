package com.torlatro.collect.datasets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.torlatro.collect.provider.DatasetUpdateOrderProviderAPI;
import com.torlatro.collect.util.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.AppLauncher;
import org.raltalor.collect.android.LocalServerRule;
import org.raltalor.collect.android.application.Collect;
import org.robolectric.RobolectricTestRunner;

/**
 * The server datasets' jobs as a user runs them from the launcher: the School inspection form,
 * which reads the server's schools dataset with pulldata() and publishes into it, downloaded from
 * the local server (stubs/server, on a copy of its sample data), its datasets synced by the main
 * menu's "Send and receive now", and the server's changes made as its data folder takes them.
 */
@RunWith(RobolectricTestRunner.class)
public class DatasetsJobsTest {

    @Rule
    public final LocalServerRule server = new LocalServerRule();

    private final AppLauncher app = new AppLauncher();
    private File schools;

    @Before
    public void startServerAndSyncOnce() throws Exception {
        schools = new File(server.start().getData(), "datasets/schools");
        // not an enterprise account, so the main menu tells of data published only on the device
        FileUtils.writeStringToFile(new File(server.getData(), "server.properties"), "enterprise.account=false\n", StandardCharsets.UTF_8, true);
        app.start();
        app.dismissWelcome();
        app.steps("Connect over local Wi-Fi", "OK", "wait", "OK", "Get blank form", "wait", "type:User name=demo", "type:Password=demo", "OK", "wait",
                "School inspection", "Get selected", "wait", "OK", "General settings", "User name", "type:demo", "OK", "Password", "type:demo", "OK",
                "Automatic send and receive", "Send automatically over Wi-Fi", "back", "wait");
        sendAndReceive();
    }

    private void sendAndReceive() {
        app.steps("Send and receive now", "wait", "wait");
    }

    /** The server's new update orders, as lines of its duos.csv. */
    private void serverUpdateOrders(String lines) throws Exception {
        Files.write(new File(schools, "duos.csv").toPath(), lines.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    private static File localDataset() {
        return Collect.getDatasetDatabase(Utils.LOCAL_WIFI, "schools");
    }

    private static Map<String, String> record(String schoolId) {
        return Collect.getInstance().getDatasetManager().getRow(localDataset(), "school_id", schoolId);
    }

    private static long lastUpdateOrderSynced() {
        return Utils.getDatasetMetadata("schools", Utils.LOCAL_WIFI).getLastServerDuoSyncd();
    }

    /** Opens School inspection and answers the school's id: the screen then shows its name. */
    private void openInspection(String schoolId) {
        app.steps("Fill blank form", "School inspection", "wait", "type:" + schoolId, "swipe left");
    }

    /** Fills School inspection in for a school, with its number of pupils, and finalizes it. */
    private void finalizeInspection(String schoolId, String pupils) {
        openInspection(schoolId);
        app.steps("swipe left", "type:" + pupils, "swipe left", "Save form and exit", "wait");
    }

    @Test
    public void aFormsPulldataReadsTheServersCurrentValuesAfterASync() throws Exception {
        assertEquals(1, lastUpdateOrderSynced());
        openInspection("s2");
        assertTrue(app.screen(), app.screen().contains("\"River School\""));
        app.step("swipe left");
        // the snapshot had 80 pupils; the server's update order 1 made it 85
        assertTrue(app.screen(), app.screen().contains("Number of pupils (last known: 85)"));
    }

    @Test
    public void aChangeOnTheServerReachesTheDeviceByUpdateOrders() throws Exception {
        serverUpdateOrders("2,UPSERT,s1,,visits,3,ADD_TO_NUMERIC_VALUE,,\n2,UPSERT,s1,,name,Hill Academy,,,\n"
                + "3,UPSERT,s3,,school_id,s3,,,\n3,UPSERT,s3,,name,Lake School,,,\n4,DELETE,s2,,,,,,\n"
                + "5,UPSERT,s1,,name,renovated,CONCATENATE_TO_TEXT,\" - \",END\n");
        sendAndReceive();

        assertEquals(5, lastUpdateOrderSynced());
        assertEquals("3", record("s1").get("c_visits"));
        assertEquals("Hill Academy - renovated", record("s1").get("c_name"));
        assertEquals("120", record("s1").get("c_pupils"));
        assertEquals("Lake School", record("s3").get("c_name"));
        assertNull(record("s2"));
        openInspection("s3");
        assertTrue(app.screen(), app.screen().contains("\"Lake School\""));
    }

    @Test
    public void aResetReimportsTheDatasetAndADatasetTheServerDropsIsRemoved() throws Exception {
        FileUtils.writeStringToFile(new File(schools, "data.csv"), "school_id,name,pupils,visits\ns7,Valley School,60,1\n", StandardCharsets.UTF_8);
        serverUpdateOrders("2,UPSERT,s1,,pupils,999,,,\n3,RESET,,,,,,,\n4,UPSERT,s7,,pupils,65,,,\n");
        sendAndReceive();

        assertEquals(4, lastUpdateOrderSynced());
        assertEquals(2, Utils.getDatasetMetadata("schools", Utils.LOCAL_WIFI).getLatestDatasetServerVersion());
        assertNull(record("s1"));
        assertEquals("65", record("s7").get("c_pupils"));

        FileUtils.deleteDirectory(schools);
        sendAndReceive();
        assertFalse(localDataset().exists());
        assertNull(Utils.getDatasetMetadata("schools", Utils.LOCAL_WIFI));
    }

    /** A column of the local update order of a school. */
    private static String localUpdateOrder(String schoolId, String column) {
        try (Cursor duos = Collect.getInstance().getContentResolver().query(DatasetUpdateOrderProviderAPI.CONTENT_URI, null,
                "uniqueRecordId=?", new String[]{schoolId}, null)) {
            assertEquals(1, duos.getCount());
            duos.moveToFirst();
            return duos.getString(duos.getColumnIndex(column));
        }
    }

    @Test
    public void aFinalizedFormPublishesIntoTheDatasetLocallyUntilTheServersUpdateOrderReplacesIt() throws Exception {
        finalizeInspection("s1", "130");
        assertTrue(app.screen(), app.screen().contains("Data published on this device will not reach other devices until the server account allows offline publishing."));
        finalizeInspection("s4", "40");

        // the pupils replaced, the visit added to the visits
        assertEquals("130", record("s1").get("c_pupils"));
        assertEquals("1", record("s1").get("c_visits"));
        assertEquals("Hill School", record("s1").get("c_name"));
        assertEquals("40", record("s4").get("c_pupils"));
        String sourceKey = localUpdateOrder("s1", "sourceKey");
        assertTrue(sourceKey, sourceKey.startsWith("uuid:"));
        assertTrue(localUpdateOrder("s1", "fields").contains("\"fieldId\":\"visits\",\"fieldValue\":\"1\",\"updateLogicAction\":\"ADD_TO_NUMERIC_VALUE\""));
        openInspection("s1");
        app.step("swipe left");
        assertTrue(app.screen(), app.screen().contains("Number of pupils (last known: 130)"));
        app.steps("back", "Ignore changes");

        // the server publishes the submission, after another change to the school
        serverUpdateOrders("2,UPSERT,s1,,name,Hill Academy,,,\n3,UPSERT,s1," + sourceKey + ",pupils,130,,,\n3,UPSERT,s1," + sourceKey
                + ",visits,1,ADD_TO_NUMERIC_VALUE,,\n");
        sendAndReceive();

        Map<String, String> s1 = record("s1");
        assertEquals("Hill Academy", s1.get("c_name"));
        assertEquals("1", s1.get("c_visits"));
        assertEquals("0", s1.get("c_trueUpRequested"));
        assertTrue(Collect.getInstance().getDatasetManager().datasetHasLocalChanges(Utils.LOCAL_WIFI, "schools"));
        assertEquals(1, Collect.getInstance().getDatasetManager().getRecordsWithLocalChanges(Utils.LOCAL_WIFI, "schools").size());
    }
}
