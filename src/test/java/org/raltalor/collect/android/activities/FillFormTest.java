package org.raltalor.collect.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.database.Cursor;
import android.view.View;
import android.widget.DatePicker;

import com.torlatro.collect.common.logic.FormController;
import com.torlatro.collect.util.FormUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.AppLauncher;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.robolectric.RobolectricTestRunner;

/**
 * Filling in forms as a user does, from the main menu: the demo form installed from the welcome,
 * filled in and finalized, saved and edited again, with its answers checked.
 */
@RunWith(RobolectricTestRunner.class)
public class FillFormTest {

    private final AppLauncher app = new AppLauncher();

    /** The app started with the demo forms installed from the welcome dialog. */
    private void startWithDemoForms() {
        app.start();
        app.installDemoForms();
    }

    /** The single instance's row: its column's value. */
    private static String instance(String column) {
        try (Cursor c = Collect.getInstance().getContentResolver().query(InstanceProviderAPI.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(c.getColumnIndex(column));
        }
    }

    /** Picks the day on the date question shown, as the user does on its picker. */
    private void pickDate(int year, int month, int day) {
        for (View view : app.views()) {
            if (view instanceof DatePicker) {
                ((DatePicker) view).updateDate(year, month, day);
                return;
            }
        }
        throw new AssertionError("No date picker shows");
    }

    private static String instanceXml() throws Exception {
        return FileUtils.readFileToString(new File(instance("instanceFilePath")), StandardCharsets.UTF_8);
    }

    @Test
    public void theWelcomeInstallsTheDemoFormsThatFillBlankFormLists() {
        startWithDemoForms();
        app.step("Fill blank form");
        assertTrue(app.screen(), app.screen().contains("\"Demo household visit\""));
        app.step("Demo household visit");
        app.step("wait");
        assertTrue(app.screen(), app.screen().startsWith("[FormEntryActivity] Demo household visit") && app.screen().contains("\"Name\""));
    }

    @Test
    public void anAnswerBreakingItsConstraintOrARequiredQuestionLeftEmptyIsRefusedWithTheFormsMessage() {
        startWithDemoForms();
        app.step("Fill blank form");
        app.step("Demo household visit");
        app.step("wait");
        app.step("swipe left");
        assertTrue(app.screen(), app.screen().contains("\"Name\"") && app.screen().contains("toast: Please give the name."));
        app.step("type:Ann");
        app.step("swipe left");
        app.step("type:150");
        app.step("swipe left");
        assertTrue(app.screen(), app.screen().contains("\"Age\"") && app.screen().contains("toast: The age must be from 0 to 120."));
        app.step("type:40");
        app.step("swipe left");
        assertTrue(app.screen(), app.screen().contains("\"Height in metres\""));
    }

    @Test
    public void aFormWithCsvDataAndItemsetsPullsDataSearchesAndFiltersItsChoices() throws Exception {
        app.start();
        app.dismissWelcome();
        app.installFormPackage(new File(getClass().getResource("/forms/market").toURI()));
        app.step("Fill blank form");
        app.step("Market");
        app.step("wait");
        app.step("type:b2");
        app.step("swipe left");
        assertTrue(app.screen(), app.screen().contains("\"Price: 0.50\""));
        app.step("swipe left");
        app.step("type:an");
        app.step("swipe left");
        assertTrue(app.screen(), app.screen().contains("\"Banana\"") && app.screen().contains("\"Mango\"") && !app.screen().contains("Apple"));
        app.step("Mango");
        app.step("swipe left");
        app.step("type:wa");
        app.step("swipe left");
        assertTrue(app.screen(), app.screen().contains("\"Seattle\"") && app.screen().contains("\"Spokane\"") && !app.screen().contains("Portland"));
        app.step("Spokane");
        app.step("swipe left");
        FormController formController = Collect.getInstance().getFormController();
        String xml = new String(IOUtils.toByteArray(formController.getFilledInFormXml().getPayloadStream()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<price>0.50</price>") && xml.contains("<pick>m3</pick>") && xml.contains("<city>spo</city>"));
    }

    @Test
    public void aFormOfEachPlainTypeWithARepeatIsFilledInAndFinalized() throws Exception {
        startWithDemoForms();
        // opened for a case, as the cases list opens a form
        long formId;
        try (Cursor c = Collect.getInstance().getContentResolver().query(FormsProviderAPI.CONTENT_URI, null, null, null, null)) {
            c.moveToFirst();
            formId = c.getLong(c.getColumnIndex("_id"));
        }
        FormUtils.doLaunch(ContentUris.withAppendedId(FormsProviderAPI.CONTENT_URI, formId), app.current(), "case-7", false);
        app.settle();
        app.step("wait");
        app.steps("type:Ann", "swipe left", "type:35", "swipe left", "type:1.6", "swipe left");
        pickDate(2026, 0, 15);
        app.steps("swipe left", "Blue", "swipe left", "Apple", "Mango", "swipe left", "Add group", "type:Bo", "swipe left", "Add group",
                "type:Cy", "swipe left", "Do not add");
        // back into the second member, which is removed
        app.step("swipe right");
        assertTrue(app.screen(), app.screen().contains("Household member (2)") && app.screen().contains("\"Cy\""));
        app.step("Remove group");
        app.step("Remove group");
        assertTrue(app.screen(), app.screen().contains("Add a new \"Household member\" group?"));
        app.step("Do not add");
        assertTrue(app.screen(), app.screen().contains("This is the end of Demo household visit.") && app.screen().contains("\"Visit: Ann\""));
        app.step("Save form and exit");
        app.step("wait");
        assertTrue(app.screen(), app.screen().startsWith("[ThankYouActivity]") && app.screen().contains("Thank you, Ann. Favourite colour: Blue. Members: 1."));
        app.step("Exit");
        assertTrue(app.screen(), app.screen().startsWith("[MainMenuActivity]") && app.screen().contains("Send finalized form (1)"));

        assertEquals("complete", instance("status"));
        assertEquals("Visit: Ann", instance("displayName"));
        assertEquals("case-7", instance("caseID"));
        String xml = instanceXml();
        for (String answer : new String[]{"<name>Ann</name>", "<age>35</age>", "<height>1.6</height>", "<visit_date>2026-01-15</visit_date>", "<color>blue</color>",
                "<fruits>apple mango</fruits>", "<member><member_name>Bo</member_name></member>", "<members>1</members>",
                "<color_label>Blue</color_label>", "<case>case-7</case>"}) {
            assertTrue(xml, xml.contains(answer));
        }
        assertTrue(xml, xml.matches("(?s).*<device>[^<|]*\\|[^<|]*\\|[^<|]*\\|[^<|]*Collect [^<]*</device>.*"));
        assertTrue(xml, !xml.contains("Cy"));
    }

    @Test
    public void aSavedFormIsFoundAmongTheSavedFormsEditedAndSavedAgain() throws Exception {
        startWithDemoForms();
        app.step("Fill blank form");
        app.step("Demo household visit");
        app.step("wait");
        app.step("type:Ann");
        app.step("swipe left");
        app.step("type:35");
        app.step("Save");
        app.step("wait");
        assertTrue(app.screen(), app.screen().contains("toast: Form saved"));
        assertEquals("incomplete", instance("status"));
        app.step("back");
        app.step("Ignore changes");
        assertTrue(app.screen(), app.screen().startsWith("[MainMenuActivity]") && app.screen().contains("Edit saved form (1)"));

        app.step("Edit saved form (1)");
        app.step("Visit: Ann");
        app.step("wait");
        assertTrue(app.screen(), app.screen().contains("\"Ann\""));
        app.step("type:Anna");
        app.step("swipe left");
        assertTrue(app.screen(), app.screen().contains("\"35\""));
        app.steps("swipe left", "swipe left", "swipe left", "swipe left", "swipe left", "Do not add");
        app.step("Mark form as finalized");
        app.step("Save form and exit");
        app.step("wait");
        assertTrue(app.screen(), app.screen().startsWith("[MainMenuActivity]"));
        assertEquals("incomplete", instance("status"));
        assertEquals("Visit: Anna", instance("displayName"));
        String xml = instanceXml();
        assertTrue(xml, xml.contains("<name>Anna</name>") && xml.contains("<age>35</age>"));
    }

    @Test
    public void aFormLeftWithoutSavingIsOfferedBackFromItsSavePoint() {
        startWithDemoForms();
        app.step("Fill blank form");
        app.step("Demo household visit");
        app.step("wait");
        app.step("type:Ann");
        app.step("Save");
        app.step("wait");
        app.step("back");
        app.step("Ignore changes");

        app.step("Edit saved form (1)");
        app.step("Visit: Ann");
        app.step("wait");
        app.step("type:Anne");
        app.step("swipe left");
        app.step("type:35");
        app.step("swipe left");
        app.step("wait");
        // the app is started again, the form left as it was, unsaved
        app.start();
        app.step("Edit saved form (1)");
        app.step("Visit: Ann");
        app.step("wait");
        assertTrue(app.screen(), app.screen().contains("\"Anne\""));
        app.step("swipe left");
        assertTrue(app.screen(), app.screen().contains("\"35\""));
    }

    @Test
    public void aFormWithAPublicKeyIsFinalizedEncrypted() throws Exception {
        app.start();
        app.dismissWelcome();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        File folder = new File(Collect.getCachePath(), "secret");
        FileUtils.writeStringToFile(new File(folder, "secret.xml"), "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
                + "<h:head><h:title>Secret</h:title><model><instance><secret id=\"secret\"><name/><meta><instanceID/></meta></secret></instance>"
                + "<bind nodeset=\"/secret/name\" type=\"string\"/>"
                + "<bind nodeset=\"/secret/meta/instanceID\" type=\"string\" readonly=\"true()\" calculate=\"concat('uuid:', uuid())\"/>"
                + "<submission method=\"form-data-post\" base64RsaPublicKey=\"" + Base64.encodeBase64String(keys.getPublic().getEncoded()) + "\"/>"
                + "</model></h:head><h:body><input ref=\"/secret/name\"><label>Name</label></input></h:body></h:html>", StandardCharsets.UTF_8);
        app.installFormPackage(folder);
        app.step("Fill blank form");
        app.step("Secret");
        app.step("wait");
        app.step("type:Ann");
        app.step("swipe left");
        app.step("Save form and exit");
        app.step("wait");
        assertTrue(app.screen(), app.screen().startsWith("[MainMenuActivity]"));

        assertEquals("complete", instance("status"));
        assertEquals("false", instance("canEditWhenComplete"));
        File instanceXml = new File(instance("instanceFilePath"));
        assertTrue(!instanceXml.exists());
        File encrypted = new File(instanceXml.getParentFile(), "encrypted");
        String manifest = FileUtils.readFileToString(new File(encrypted, instanceXml.getName()), StandardCharsets.UTF_8);
        String instanceId = StringUtils.substringBetween(manifest, "instanceID>", "</");
        assertTrue(manifest, manifest.contains("<encryptedXmlFile>submission.xml.enc</encryptedXmlFile>") && instanceId.startsWith("uuid:"));

        // the submission, as the holder of the private key reads it
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        byte[] key = rsa.doFinal(Base64.decodeBase64(StringUtils.substringBetween(manifest, "base64EncryptedKey>", "</")));
        byte[] iv = DigestUtils.md5(ArrayUtils.addAll(instanceId.getBytes(StandardCharsets.UTF_8), key));
        iv[0]++;
        Cipher aes = Cipher.getInstance("AES/CFB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        String submission = new String(aes.doFinal(FileUtils.readFileToByteArray(new File(encrypted, "submission.xml.enc"))), StandardCharsets.UTF_8);
        assertTrue(submission, submission.contains("<name>Ann</name>") && submission.contains(instanceId));
    }
}
