package com.torlatro.collect.datasets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import android.content.ContentUris;

import com.torlatro.collect.provider.DatasetUpdateOrderProviderAPI;
import com.torlatro.collect.util.FormUtils;
import com.torlatro.collect.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.InstanceInitializationFactory;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.xform.util.XFormUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.AppLauncher;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.external.ExternalDataManagerImpl;
import org.raltalor.collect.android.external.handler.ExternalDataHandlerPull;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.raltalor.collect.android.utilities.WebUtils;
import org.robolectric.RobolectricTestRunner;

import server.LocalServer;

/**
 * The server datasets' jobs as a user runs them from the launcher: the School inspection form,
 * which reads the server's schools dataset with pulldata() and publishes into it, downloaded from
 * the local server (stubs/server, on a copy of its sample data), its datasets synced by the main
 * menu's "Send and receive now", and the server's changes made as its data folder takes them.
 */
@RunWith(RobolectricTestRunner.class)
public class DatasetsJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LocalServer server;
    private final AppLauncher app = new AppLauncher();
    private File schools;

    @Before
    public void startServerAndSyncOnce() throws Exception {
        File data = folder.newFolder("server");
        FileUtils.copyDirectory(new File("stubs/server/data"), data);
        server = new LocalServer(data).start(LocalServer.DEFAULT_PORT);
        schools = new File(data, "datasets/schools");
        app.start();
        app.dismissWelcome();
        steps("Connect over local Wi-Fi", "OK", "wait", "OK", "Get blank form", "wait", "type:User name=demo", "type:Password=demo", "OK", "wait",
                "School inspection", "Get selected", "wait", "OK", "General settings", "User name", "type:demo", "OK", "Password", "type:demo", "OK",
                "Automatic send and receive", "Send automatically over Wi-Fi", "back", "wait");
        sendAndReceive();
    }

    @After
    public void stopServer() {
        server.stop();
        WebUtils.clearHttpConnectionManager();
    }

    private void steps(String... steps) {
        for (String step : steps) {
            app.step(step);
        }
    }

    private void sendAndReceive() {
        steps("Send and receive now", "wait", "wait");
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

    /**
     * The downloaded form started as the form loader starts it: the datasets attached to it copied
     * into the new instance's folder, pulldata() reading them there.
     */
    private FormDef startForm() throws Exception {
        String formPath = new File(Collect.getFormsPath(), "inspection.xml").getAbsolutePath();
        File instanceFolder = folder.newFolder("instance");
        FormUtils.copySharedDatasetsInInstanceFolder(FormUtils.getAttachedDatasets(formPath),
                new File(Collect.getServerSharedDatasetPath(Utils.getFormServerName(formPath))), instanceFolder);
        FormDef form = XFormUtils.getFormFromInputStream(new FileInputStream(formPath));
        ExternalDataManagerImpl datasets = new ExternalDataManagerImpl(new File(instanceFolder, "sharedDatasets"), folder.newFolder("media"), Utils.LOCAL_WIFI);
        form.setExternalDataManager(datasets);
        form.getEvaluationContext().addFunctionHandler(new ExternalDataHandlerPull(datasets));
        form.initialize(true, new InstanceInitializationFactory());
        return form;
    }

    private static String answer(FormDef form, String question, String value, String read) {
        TreeElement node = form.getMainInstance().getRoot().getChild(question, 0);
        form.setValue(new StringData(value), node.getRef(), node, true);
        return form.getMainInstance().getRoot().getChild(read, 0).getValue().getDisplayText();
    }

    @Test
    public void aFormsPulldataReadsTheServersCurrentValuesAfterASync() throws Exception {
        assertEquals(1, lastUpdateOrderSynced());
        FormDef form = startForm();
        assertEquals("River School", answer(form, "school_id", "s2", "school_name"));
        // the snapshot had 80 pupils; the server's update order 1 made it 85
        assertEquals("85", answer(form, "school_id", "s2", "pupils_known"));
        assertEquals("120", answer(form, "school_id", "s1", "pupils_known"));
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
        assertEquals("Lake School", answer(startForm(), "school_id", "s3", "school_name"));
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

    /**
     * An instance of School inspection as the app saves a finalized one: its XML and its row in the
     * instances provider.
     */
    private long saveFinalizedInspection(String schoolId, String pupils, String instanceId) throws Exception {
        File instanceFolder = new File(Collect.getInstancesPath(), "inspection_" + instanceId);
        instanceFolder.mkdirs();
        File xml = new File(instanceFolder, instanceFolder.getName() + ".xml");
        FileUtils.writeStringToFile(xml, "<?xml version=\"1.0\"?><inspection id=\"inspection\" version=\"1\"><school_id>" + schoolId
                + "</school_id><school_name/><pupils_known/><pupils>" + pupils + "</pupils><one_visit>1</one_visit>"
                + "<meta><instanceID>uuid:" + instanceId + "</instanceID></meta></inspection>", StandardCharsets.UTF_8);
        ContentValues values = new ContentValues();
        values.put("displayName", "School inspection");
        values.put("instanceFilePath", xml.getAbsolutePath());
        values.put("jrFormId", "inspection");
        values.put("jrVersion", "1");
        values.put("status", "complete");
        Uri instance = Collect.getInstance().getContentResolver().insert(InstanceProviderAPI.CONTENT_URI, values);
        return ContentUris.parseId(instance);
    }

    @Test
    public void aFinalizedFormPublishesIntoTheDatasetLocallyUntilTheServersUpdateOrderReplacesIt() throws Exception {
        long instance = saveFinalizedInspection("s1", "130", "p1");
        DatasetPublisher.publishSubmissionLocally(instance);
        long newSchool = saveFinalizedInspection("s4", "40", "p2");
        DatasetPublisher.publishSubmissionLocally(newSchool);

        // the pupils replaced, the visit added to the visits
        assertEquals("130", record("s1").get("c_pupils"));
        assertEquals("1", record("s1").get("c_visits"));
        assertEquals("Hill School", record("s1").get("c_name"));
        assertEquals("40", record("s4").get("c_pupils"));
        assertEquals("130", answer(startForm(), "school_id", "s1", "pupils_known"));
        try (Cursor duos = Collect.getInstance().getContentResolver().query(DatasetUpdateOrderProviderAPI.CONTENT_URI, null,
                "sourceKey=?", new String[]{"uuid:p1"}, null)) {
            assertEquals(1, duos.getCount());
            duos.moveToFirst();
            assertEquals("s1", duos.getString(duos.getColumnIndex("uniqueRecordId")));
            assertEquals(instance, duos.getLong(duos.getColumnIndex("instanceID")));
            assertTrue(duos.getString(duos.getColumnIndex("fields")).contains("\"fieldId\":\"visits\",\"fieldValue\":\"1\",\"updateLogicAction\":\"ADD_TO_NUMERIC_VALUE\""));
        }
        assertTrue(Utils.datasetsHaveLocallyPublishedData(Utils.LOCAL_WIFI));

        // the server publishes the submission p1, after another change to the school
        serverUpdateOrders("2,UPSERT,s1,,name,Hill Academy,,,\n3,UPSERT,s1,uuid:p1,pupils,130,,,\n3,UPSERT,s1,uuid:p1,visits,1,ADD_TO_NUMERIC_VALUE,,\n");
        sendAndReceive();

        Map<String, String> s1 = record("s1");
        assertEquals("Hill Academy", s1.get("c_name"));
        assertEquals("1", s1.get("c_visits"));
        assertEquals("0", s1.get("c_trueUpRequested"));
        assertTrue(Collect.getInstance().getDatasetManager().datasetHasLocalChanges(Utils.LOCAL_WIFI, "schools"));
        assertEquals(1, Collect.getInstance().getDatasetManager().getRecordsWithLocalChanges(Utils.LOCAL_WIFI, "schools").size());
    }
}
