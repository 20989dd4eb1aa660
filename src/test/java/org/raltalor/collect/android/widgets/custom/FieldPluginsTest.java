package org.raltalor.collect.android.widgets.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.database.Cursor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.AppLauncher;
import org.raltalor.collect.android.LocalServerRule;
import org.raltalor.collect.android.PhoneSystem;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Fields drawn by the field plug-ins attached to a form, as a user fills them in. No JavaScript
 * runs under Robolectric: the launcher's "page:" steps do what the plug-in's script does.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldPluginsTest {

    @Rule
    public final LocalServerRule server = new LocalServerRule();

    private final AppLauncher app = new AppLauncher();

    /**
     * A plug-in package: its manifest (name, author, version and the field types it supports) and
     * its page template, with an empty script and style.
     */
    private static String[] plugin(String name, String author, String fieldTypes, String template) {
        return new String[]{name, "{\"name\":\"" + name + "\"," + author + "\"version\":\"1.0.0\",\"supportedFieldTypes\":[" + fieldTypes + "]}", template};
    }

    /**
     * Installs the form, with the plug-ins in its media folder, as a form package is installed.
     */
    private void installForm(String name, String instance, String binds, String body, String[]... plugins) throws Exception {
        File folder = new File(Collect.getCachePath(), name);
        FileUtils.writeStringToFile(new File(folder, name + ".xml"), "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
                + "<h:head><h:title>" + name + "</h:title><model><instance><" + name + " id=\"" + name + "\">" + instance + "</" + name + "></instance>"
                + binds + "</model></h:head><h:body>" + body + "</h:body></h:html>", StandardCharsets.UTF_8);
        for (String[] plugin : plugins) {
            try (ZipOutputStream out = new ZipOutputStream(FileUtils.openOutputStream(new File(folder, name + "-media/" + plugin[0] + ".fieldplugin.zip")))) {
                String[] files = {"manifest.json", plugin[1], "template.html", plugin[2], "script.js", "", "style.css", ""};
                for (int i = 0; i < files.length; i += 2) {
                    out.putNextEntry(new ZipEntry(files[i]));
                    out.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        app.installFormPackage(folder);
    }

    private static String instanceXml() throws Exception {
        try (Cursor c = Collect.getInstance().getContentResolver().query(InstanceProviderAPI.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return FileUtils.readFileToString(new File(c.getString(c.getColumnIndex("instanceFilePath"))), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void aFieldDrawnByAPlugInSetsItsAnswerWhichIsSavedWithTheInstanceAndShownAgain() throws Exception {
        app.start();
        app.dismissWelcome();
        installForm("rating", "<stars/>", "<bind nodeset=\"/rating/stars\" type=\"int\"/>",
                "<input ref=\"/rating/stars\" appearance=\"custom-stars(max=2 + 3)\"><label>Stars</label></input>",
                plugin("stars", "\"author\":\"Ann\",", "\"integer\"", "{{{LABEL}}} (up to {{#PARAMETERS}}{{value}}{{/PARAMETERS}}): {{CURRENT_ANSWER}}"));
        app.step("Fill blank form");
        app.step("rating");
        app.step("wait");
        assertTrue(app.screen(), app.screen().contains("WebView \"Stars (up to 5.0):\""));

        app.step("page:setAnswer(4)");
        app.step("swipe left");
        app.step("Mark form as finalized");
        app.step("Save form and exit");
        app.step("wait");
        assertTrue(instanceXml(), instanceXml().contains("<stars>4</stars>"));

        app.step("Edit saved form (1)");
        app.step("rating");
        app.step("wait");
        assertTrue(app.screen(), app.screen().contains("WebView \"Stars (up to 5.0): 4\""));
    }

    @Test
    public void aPlugInThatBreaksTheChecksIsRefusedWithItsMessageAndTheFieldTakesItsDefaultWidget() throws Exception {
        app.start();
        app.dismissWelcome();
        installForm("checks", "<name/><a/><b/><c/><d/>",
                "<bind nodeset=\"/checks/name\" type=\"string\"/><bind nodeset=\"/checks/a\" type=\"string\"/>"
                        + "<bind nodeset=\"/checks/b\" type=\"string\"/><bind nodeset=\"/checks/c\" type=\"string\"/><bind nodeset=\"/checks/d\" type=\"string\"/>",
                "<input ref=\"/checks/name\"><label>Name</label></input>"
                        + "<input ref=\"/checks/a\" appearance=\"custom-anonymous\"><label>A</label></input>"
                        + "<input ref=\"/checks/b\" appearance=\"custom-stars\"><label>B</label></input>"
                        + "<input ref=\"/checks/c\" appearance=\"custom-lost\"><label>C</label></input>"
                        + "<input ref=\"/checks/d\" appearance=\"custom-enumerator(team=nosuch(1))\"><label>D</label></input>",
                plugin("anonymous", "", "\"text\"", "Hello"), plugin("stars", "\"author\":\"Ann\",", "\"integer\"", "Stars"));
        app.step("Fill blank form");
        app.step("checks");
        app.step("wait");
        app.step("swipe left");
        String screen = app.screen();
        assertTrue(screen, screen.contains("TextView \"A\"") && !screen.contains("WebView")
                && screen.contains("toast: Error loading field plugin \"anonymous\". Reverted to default appearance. "
                + "Error: Could not find \"author\" attribute in \"manifest.json\"."));
        app.step("type:typed");
        app.step("swipe left");
        assertTrue(app.screen(), app.screen().contains("TextView \"B\"") && app.screen().contains(
                "toast: Error loading field plugin \"stars\". Reverted to default appearance. Error: Field type \"text\" is not supported by this field plugin."));
        app.step("swipe left");
        assertTrue(app.screen(), app.screen().contains("TextView \"C\"") && app.screen().contains("toast: Error loading field plugin \"lost\". "
                + "Reverted to default appearance. Error: Could not find field plugin \"lost\". Please make sure the field plugin is attached to the form and try again."));
        app.step("swipe left");
        assertTrue(app.screen(), app.screen().contains("TextView \"D\"") && app.screen().contains("toast: Error loading field plugin \"enumerator\". "
                + "Reverted to default appearance. Error: Could not extract parameters"));
        app.step("swipe left");
        app.step("Save form and exit");
        app.step("wait");
        assertTrue(instanceXml(), instanceXml().contains("<a>typed</a>"));
    }

    @Test
    public void theEnumeratorPickedOnItsScreenIsCurrentAndAnswersTheFormsEnumeratorField() throws Exception {
        server.start();
        app.start();
        app.dismissWelcome();
        // the user's enumerators come with the cases update, and with the form that reads them
        app.steps("Admin settings", "Manage cases", "back", "General settings", "User name", "type:demo", "OK", "back",
                "Connect over local Wi-Fi", "OK", "wait", "OK", "Get blank form", "wait", "type:Password=demo", "OK", "wait",
                "Field visit", "Get selected", "wait", "OK", "Manage cases", "Refresh", "wait", "back", "Manage cases", "page:dismissProgressDialog()");
        String screen = app.screen();
        assertTrue(screen, screen.startsWith("[EnumeratorSelectActivity]") && !screen.contains("Esi")
                && screen.contains("WebView item \"Ama (e1)\"\n  WebView item \"Kofi (e2)\"\n  WebView \"Select an enumerator"));
        app.steps("Kofi (e2)", "OK");
        assertTrue(app.screen(), app.screen().startsWith("[CasesListActivity]") && app.screen().contains("\"Enumerator: Kofi (e2)\""));

        app.steps("back", "Fill blank form", "Field visit", "wait", "page:dismissProgressDialog()");
        assertTrue(app.screen(), app.screen().contains("WebView \"Enumerator Kofi (e2) Select an enumerator Ama (e1) Kofi (e2) Show others\""));
        app.steps("Kofi (e2)", "swipe left");
        assertTrue(app.screen(), app.screen().contains("\"Visit by Kofi, ID e2\""));
        app.steps("swipe left", "Save form and exit", "wait");
        assertTrue(instanceXml(), instanceXml().contains("<enumerator>Kofi (e2)</enumerator>"));
    }

    @Test
    public void aCallPlacedByAPlugInIsLoggedAndTheFormReadsItsLogAndDuration() throws Exception {
        RoleManager roleManager = RuntimeEnvironment.getApplication().getSystemService(RoleManager.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PhoneSystem phone = new PhoneSystem();
        app.start();
        app.dismissWelcome();
        for (String step : new String[]{"Admin settings", "Use as the default phone app", "On demand", "back"}) {
            app.step(step);
        }
        installForm("interview", "<phone/><log/><duration/><summary/>",
                "<bind nodeset=\"/interview/phone\" type=\"string\"/><bind nodeset=\"/interview/log\" type=\"string\" calculate=\"phone-call-log()\"/>"
                        + "<bind nodeset=\"/interview/duration\" type=\"decimal\" calculate=\"phone-call-duration()\"/>"
                        + "<bind nodeset=\"/interview/summary\" type=\"string\"/>",
                "<input ref=\"/interview/phone\" appearance=\"custom-caller\"><label>Call the household</label></input>"
                        + "<input ref=\"/interview/summary\"><label>Called for <output value=\"/interview/duration\"/> s; "
                        + "phone app: <output value=\"collect-is-phone-app()\"/></label></input>",
                plugin("caller", "\"author\":\"Ann\",", "\"text\"", "{{{LABEL}}}"));
        app.step("Fill blank form");
        app.step("interview");
        app.step("wait");

        // the app is not the default phone app yet: the user makes it so, and the call is placed
        app.step("page:makePhoneCall({\"phone_number\":\"5551234\"})");
        assertTrue(app.screen(), app.screen().contains("To place this call from the form, make this app the default phone app."));
        app.step("Set as default");
        Activity form = app.current();
        shadowOf(roleManager).addHeldRole(RoleManager.ROLE_DIALER);
        shadowOf(form).receiveResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER), Activity.RESULT_OK, null);
        app.settle();
        String call = phone.dial(null);
        app.settle();
        phone.connect(call);
        app.settle();
        ShadowLooper.idleMainLooper(42, TimeUnit.SECONDS);
        app.step("End call");

        app.step("swipe left");
        assertTrue(app.screen(), app.screen().contains("\"Called for 42 s; phone app: true\""));
        String xml = IOUtils.toString(Collect.getInstance().getFormController().getFilledInFormXml().getPayloadStream(), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<log>Call started (from field plug-in)|5551234|0\nCall connected|5551234|0\nCall ended||42</log>")
                && xml.contains("<duration>42</duration>"));
    }
}
