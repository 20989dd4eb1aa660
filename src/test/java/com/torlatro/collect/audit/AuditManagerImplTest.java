package com.torlatro.collect.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import com.torlatro.collect.common.audit.BaseAuditManagerImpl;
import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.common.report.AndroidMessageLogger;
import com.torlatro.commons.audit.AuditField;
import com.torlatro.commons.audit.AuditUtils;
import com.torlatro.elrovex.form.DurationClock;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.InstanceInitializationFactory;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.xform.util.XFormUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.application.Collect;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Forms with audit fields, loaded and driven as the form entry screen drives them: the audit
 * manager hears of each screen shown, and of the end of the survey. The form time runs on the
 * device's uptime clock, which the test moves on.
 */
@RunWith(RobolectricTestRunner.class)
public class AuditManagerImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FormController form;

    @After
    public void tearDown() {
        if (Collect.getInstance().getMicManager() != null) {
            Collect.getInstance().getMicManager().releaseMic();
        }
        ShadowAudioRecord.clearSource();
        FormDef.setDefaultDurationClock(null);
    }

    /**
     * Questions q1, q2 (at least 5 seconds) and a field-list group of q3 and q4, then the audit
     * fields, each given as "name type appearance".
     */
    private FormController load(String... audits) throws IOException {
        StringBuilder nodes = new StringBuilder();
        StringBuilder binds = new StringBuilder();
        for (String audit : audits) {
            String[] spec = audit.split(" ", 3);
            nodes.append('<').append(spec[0]).append("/>");
            binds.append("<bind nodeset=\"/audits/").append(spec[0]).append("\" type=\"").append(spec[1])
                    .append("\" appearance=\"").append(spec[2]).append("\"/>");
        }
        String xml = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
                + "<h:head><h:title>Audits</h:title><model><instance><audits id=\"audits\">"
                + "<q1/><q2/><grp><q3/><q4/></grp>" + nodes + "<meta><instanceID/></meta></audits></instance>"
                + "<bind nodeset=\"/audits/meta/instanceID\" type=\"string\" calculate=\"concat('uuid:', uuid())\"/>"
                + binds + "</model></h:head><h:body>"
                + "<input ref=\"/audits/q1\"><label>One</label></input>"
                + "<input ref=\"/audits/q2\" minimum_seconds=\"5\"><label>Two</label></input>"
                + "<group ref=\"/audits/grp\" appearance=\"field-list\"><label>Group</label>"
                + "<input ref=\"q3\"><label>Three</label></input><input ref=\"q4\"><label>Four</label></input></group>"
                + "</h:body></h:html>";
        FormDef.setDefaultDurationClock(new DurationClock() {
            @Override
            public long getClockMillis() {
                return SystemClock.uptimeMillis();
            }
        });
        FormDef formDef = XFormUtils.getFormFromInputStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        FormEntryController entry = new FormEntryController(new FormEntryModel(formDef));
        formDef.initialize(true, new InstanceInitializationFactory());
        form = new FormController(folder.newFolder("media"), entry, new File(folder.newFolder("instance"), "audits.xml"),
                new AndroidMessageLogger("Audits"), null);
        Collect.getInstance().setFormController(form);
        form.initializeAuditing(true);
        return form;
    }

    /** The form opens at its beginning. */
    private void open() {
        form.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        form.getAuditManager().onFormIndex(form.getFormIndex());
    }

    /** The next screen shows, after the given seconds on this one. */
    private void next(double seconds) throws Exception {
        pass(seconds);
        form.stepToNextScreenEvent();
        form.getAuditManager().onFormIndex(form.getFormIndex());
    }

    /** The saved form is opened again for editing, its audits resuming. */
    private void reopen() {
        FormController edited = new FormController(form.getMediaFolder(), form.getFormEntryController(),
                form.getInstancePath(), form.getMessageLogger(), null);
        Collect.getInstance().setFormController(edited);
        edited.initializeAuditing(false);
        form = edited;
    }

    private void show(String path, double seconds) {
        pass(seconds);
        form.jumpToIndex(form.getIndexFromXPath(path));
        form.getAuditManager().onFormIndex(form.getFormIndex());
    }

    private static void pass(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    private String answer(String field) {
        TreeElement element = form.getInstance().getRoot().getChild(field, 0);
        return element.getValue() == null ? null : element.getValue().getDisplayText();
    }

    private String id() {
        return form.extractCurrentInstanceId();
    }

    private List<String> lines(String fileName) throws IOException {
        return Files.readAllLines(new File(form.getInstancePath().getParentFile(), fileName).toPath());
    }

    /** The CSV rows without their first column (the device time). */
    private List<String> eventsOf(String fileName) throws IOException {
        List<String> events = new ArrayList<>();
        for (String line : lines(fileName)) {
            events.add(line.substring(line.indexOf("\",\"") + 2));
        }
        return events;
    }

    @Test
    public void textAuditLogsTheVisitsOfEachFieldAndGoesOnWhenTheFormIsEdited() throws Exception {
        load("ta string class=textAudit;eventlog");
        open();
        next(0);
        next(2);
        next(3);
        next(4);
        form.getAuditManager().onSurveyFinished(form, true);

        String file = "TA_" + id() + ".csv";
        assertEquals(file, answer("ta"));
        assertEquals(Arrays.asList(
                "\"Form time (ms)\",\"Field name\",\"Event\",\"Duration (ms)\"",
                "\"0\",\"\",\"Start form\",\"\"",
                "\"0\",\"/audits/q1\",\"Visit field\",\"2000\"",
                "\"2000\",\"/audits/q2\",\"Visit field\",\"3000\"",
                "\"5000\",\"/audits/grp/q3\",\"Visit field\",\"4000\"",
                "\"5000\",\"/audits/grp/q4\",\"Visit field\",\"4000\"",
                "\"9000\",\"\",\"Exit form\",\"\"",
                "\"9000\",\"\",\"Finalize form\",\"\""), eventsOf(file));

        // opened again, the field reads its file back and adds to it
        reopen();
        show("/audits[1]/q1[1]", 0);
        next(1);
        form.getAuditManager().onSurveyFinished(form, false);
        List<String> events = eventsOf(file);
        assertEquals(Arrays.asList(
                "\"9000\",\"\",\"Reopen form\",\"\"",
                "\"9000\",\"/audits/q1\",\"Visit field\",\"1000\"",
                "\"10000\",\"/audits/q2\",\"Visit field\",\"0\"",
                "\"10000\",\"\",\"Exit form\",\"\""), events.subList(8, events.size()));
    }

    @Test
    public void audioAuditRecordsFromItsStartFieldToItsEndField() throws Exception {
        load("aa binary class=audioAudit;s=q2;d=q4");
        open();
        next(0);
        String file = "AA_" + id() + "_q2.m4a";
        File recording = new File(form.getInstancePath().getParentFile(), file);
        assertFalse(recording.exists());
        next(2);
        assertTrue(recording.exists());
        assertNull(answer("aa"));
        next(3);
        assertEquals(file, answer("aa"));
        form.getAuditManager().onSurveyFinished(form, true);
        assertEquals(file, answer("aa"));
    }

    @Test
    public void audioAuditWithABackwardStartRangeRecordsFromTheStart() throws Exception {
        load("aa binary class=audioAudit;s=60-30;d=q4");
        open();
        next(0);
        next(2);
        next(3);
        assertEquals("AA_" + id() + "_AFTER_0S.m4a", answer("aa"));
    }

    @Test
    public void sensorStreamsWriteOneRowPerPeriod() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) Collect.getInstance().getSystemService(Context.SENSOR_SERVICE));
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        Sensor movement = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        sensors.addSensor(light);
        sensors.addSensor(movement);
        // three seconds of a 220 Hz tone, in the microphone's 40 ms chunks, once q1 shows
        AtomicBoolean speaking = new AtomicBoolean();
        AtomicInteger chunks = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                if (!speaking.get() || chunks.get() >= 75) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return 0;
                }
                int chunk = chunks.getAndIncrement();
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = (short) (1000 * Math.sin(2 * Math.PI * 220 * (chunk * sizeInShorts + i) / 8000.0));
                }
                return sizeInShorts;
            }
        });
        load("ll binary class=stream_lux", "mv binary class=stream_accel;period=2", "sl binary class=stream_db",
                "sp binary class=stream_hz", "cv binary class=stream_conv");
        open();
        next(0);
        speaking.set(true);
        for (long waited = 0; chunks.get() < 75 && waited < 20000; waited += 10) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{100}).build(), light);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(movement, new float[]{3, 4, 0}).build(), movement);
        pass(1.05);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{300}).build(), light);
        next(1);
        pass(1);
        form.getAuditManager().onSurveyFinished(form, true);

        String header = "second,count,mean,min,max,sd,fieldname";
        assertEquals("LL_" + id() + "_PERIOD_1.csv", answer("ll"));
        assertEquals(Arrays.asList(header, "1,10,100,100,100,0,/audits/q1", "2,10,280,100,300,63.2456,/audits/q1",
                "3,10,300,300,300,0,/audits/q2"), lines(answer("ll")));
        assertEquals("MV_" + id() + "_PERIOD_2.csv", answer("mv"));
        assertEquals(Arrays.asList(header, "2,20,5,5,5,0,/audits/q1"), lines(answer("mv")));

        // the microphone's readings are timed by the audio read: 24 chunks end in its first
        // second, 25 in each later one
        List<String> level = lines(answer("sl"));
        assertEquals(level.toString(), 4, level.size());
        assertTrue(level.get(1), level.get(1).startsWith("1,24,"));
        assertTrue(level.get(3), level.get(3).startsWith("3,25,"));
        // a tone of amplitude 1000 has an RMS of 707, 57 dB
        assertEquals(level.toString(), 57, Double.parseDouble(level.get(2).split(",")[2]), 0.1);
        List<String> pitch = lines(answer("sp"));
        assertEquals(pitch.toString(), 4, pitch.size());
        assertEquals(pitch.toString(), 220, Double.parseDouble(pitch.get(2).split(",")[2]), 1);
        List<String> conversation = lines(answer("cv"));
        assertTrue(conversation.toString(), conversation.get(2).matches("2,1,[01],[01],[01],0,/audits/q1"));
    }

    @Test
    public void statisticFieldsAnswerWithTheStatisticsOfTheSecondsMeans() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) Collect.getInstance().getSystemService(Context.SENSOR_SERVICE));
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        sensors.addSensor(light);
        load("mean decimal class=stat_lux_mean", "max decimal class=stat_lux_max", "sd decimal class=stat_lux_sd",
                "bright decimal class=stat_pct_lux;min=50;max=150", "bad decimal class=stat_lux_median");
        open();
        next(0);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{100}).build(), light);
        pass(1.05);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{300}).build(), light);
        pass(1);
        // the seconds' means are 100 and 280
        assertEquals(190, Double.parseDouble(answer("mean")), 1e-9);
        assertEquals(280, Double.parseDouble(answer("max")), 1e-9);
        assertEquals(127.2792, Double.parseDouble(answer("sd")), 1e-4);
        assertEquals(0.5, Double.parseDouble(answer("bright")), 1e-9);
        assertNull(answer("bad"));
        form.getAuditManager().onSurveyFinished(form, true);
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void speedViolationsAreCountedOncePerQuestionAndListed() throws Exception {
        load("svc int class=svCount", "svl string class=svList", "sva binary class=svAudioAudit;v=1");
        open();
        next(0);
        next(1);
        next(2);
        assertEquals("1", answer("svc"));
        assertEquals("/audits/q2", answer("svl"));
        File recording = new File(form.getInstancePath().getParentFile(), "SVAA_" + id() + "_AFTER_1v.m4a");
        assertTrue(recording.exists());
        // q2 left too fast again counts no more; q2 shown long enough is no violation
        show("/audits[1]/q2[1]", 1);
        next(1);
        show("/audits[1]/q2[1]", 1);
        next(6);
        assertEquals("1", answer("svc"));
        assertEquals("/audits/q2", answer("svl"));
        form.getAuditManager().onSurveyFinished(form, true);
        assertEquals(recording.getName(), answer("sva"));
    }

    @Test
    public void percentagesMakeConsecutiveRangesOfOneRoll() throws Exception {
        load("ta1 string class=textAudit;p=20%", "ta2 string class=textAudit;p=50%");
        TreeElement root = form.getInstance().getRoot();
        List<AuditField<FormController>> fields = new ArrayList<>();
        for (String name : new String[]{"ta2", "ta1"}) {
            fields.add(AuditClass.TEXT.createAuditField(root.getChild(name, 0), form, false));
        }
        assertSame(root.getChild("ta1", 0), BaseAuditManagerImpl.chooseWinningField(fields, 0.2f).getAuditElement());
        assertSame(root.getChild("ta2", 0), BaseAuditManagerImpl.chooseWinningField(fields, 0.21f).getAuditElement());
        assertSame(root.getChild("ta2", 0), BaseAuditManagerImpl.chooseWinningField(fields, 0.7f).getAuditElement());
        assertNull(BaseAuditManagerImpl.chooseWinningField(fields, 0.71f));
        assertNull(BaseAuditManagerImpl.chooseWinningField(fields, 0f));
    }

    @Test
    public void fieldsStartWithTheFirstScreenAndEndWithTheSurvey() throws Exception {
        load("never string class=textAudit;eventlog;p=0%", "ta string class=textAudit;eventlog;p=100%",
                "ll binary class=stream_lux");
        assertEquals("ta,ll", AuditUtils.getReAuditAttributeValue(form.getFormDef()));
        // a survey left before its first screen has no audit to end
        form.getAuditManager().onSurveyFinished(form, true);
        assertNull(answer("ta"));
        open();
        form.getAuditManager().onSurveyFinished(form, true);
        assertEquals("TA_" + id() + ".csv", answer("ta"));
        assertNull(answer("never"));

        // opened again under another instance id, with the light stream no longer chosen: its
        // earlier file is renamed after the new id when the survey ends
        File old = new File(form.getInstancePath().getParentFile(), "LL_uuid:old_PERIOD_1.csv");
        Files.write(old.toPath(), "second,count,mean,min,max,sd,fieldname\n".getBytes(StandardCharsets.UTF_8));
        form.getInstance().getRoot().getChild("ll", 0).setValue(new StringData(old.getName()));
        AuditUtils.setReAuditAttributeValue(form.getFormDef(), "ta");
        form.getInstance().getRoot().getChild("meta", 0).getChild("instanceID", 0).setValue(new StringData("uuid:new"));
        form.initializeAuditing(false);
        open();
        form.getAuditManager().onSurveyFinished(form, true);
        assertEquals("LL_uuid:new_PERIOD_1.csv", answer("ll"));
        assertFalse(old.exists());
        assertEquals("TA_uuid:new.csv", answer("ta"));
    }

    @Test
    public void statisticsGoOnSecondBySecondWhenTheFormIsEdited() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) Collect.getInstance().getSystemService(Context.SENSOR_SERVICE));
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        sensors.addSensor(light);
        load("mean decimal class=stat_lux_mean");
        open();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{100}).build(), light);
        pass(5.05);
        form.getAuditManager().onSurveyFinished(form, true);

        reopen();
        show("/audits[1]/q1[1]", 0);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{300}).build(), light);
        pass(1);
        // the seconds' means are 100 five times, then 300
        assertEquals(133.3333, Double.parseDouble(answer("mean")), 1e-4);
    }
}
