package org.raltalor.collect.android.cases;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.AppLauncher;
import org.raltalor.collect.android.LocalServerRule;
import org.raltalor.collect.android.application.Collect;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CasesUpdateTest {

    @Rule
    public final LocalServerRule server = new LocalServerRule();

    @Test
    public void casesAndEnumeratorsComeFromTheServerOnceTheCredentialsAreGivenAndChangesFollow() throws Exception {
        File data = server.start().getData();
        AppLauncher app = new AppLauncher();
        app.start();
        app.dismissWelcome();
        app.steps("Admin settings", "Manage cases", "back", "Connect over local Wi-Fi", "OK", "wait", "OK", "Manage cases");
        assertTrue(app.screen(), app.screen().contains("No cases"));

        app.step("Refresh");
        app.step("wait");
        assertTrue(app.screen(), app.screen().contains("Server requires authentication"));
        app.steps("type:User name=demo", "type:Password=demo", "OK", "wait");
        String screen = app.screen();
        assertTrue(screen, screen.contains("• Okafor household") && screen.contains("The form household is not on this device.")
                && screen.contains("The form market is not on this device.") && screen.contains("• Mensah household"));
        assertTrue(Collect.getDatasetDatabase("local wi-fi", "enumerators").exists());

        File cases = new File(data, "datasets/cases");
        Files.write(new File(cases, "data.csv").toPath(), "h3,Boateng household,household,,,0,Riverside\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        Files.write(new File(cases, "duos.csv").toPath(), "1,RESET,,,,,,,\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        app.step("Refresh");
        app.step("wait");
        screen = app.screen();
        assertTrue(screen, screen.indexOf("• Boateng household") >= 0 && screen.indexOf("• Boateng household") < screen.indexOf("• Okafor household"));
        assertFalse(screen, screen.contains("Server requires authentication"));
    }
}
