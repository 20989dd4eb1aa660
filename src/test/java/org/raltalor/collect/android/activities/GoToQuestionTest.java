package org.raltalor.collect.android.activities;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.AppLauncher;
import org.robolectric.RobolectricTestRunner;

/**
 * The form's hierarchy opened from the form screen ("Go to question") as a user does, on a form of
 * a name, a photo, a point, a trace and a shape on one screen, a repeat of members and notes whose
 * label shows the name.
 */
@RunWith(RobolectricTestRunner.class)
public class GoToQuestionTest {
    private final AppLauncher app = new AppLauncher();

    /** The app started with the visit form installed. */
    private void startWithTheVisitForm() throws Exception {
        app.start();
        app.dismissWelcome();
        app.installFormPackage(new File(getClass().getResource("/forms/visit").toURI()));
    }

    /** The visit form opened from the main menu and the name answered. */
    private void fillTheVisitForm() {
        app.step("Fill blank form");
        app.step("Visit");
        app.step("wait");
        app.step("type:Ann");
    }

    private void goToQuestion() {
        app.step("menu");
        app.step("Go to question");
        app.step("wait");
    }

    private void assertScreen(String start, String... texts) {
        String screen = app.screen();
        boolean shows = screen.startsWith(start);
        for (String text : texts) {
            shows &= screen.contains(text);
        }
        assertTrue(screen, shows);
    }

    @Test
    public void opensTheHierarchyOfTheFormAndJumpsToAQuestion() throws Exception {
        startWithTheVisitForm();
        fillTheVisitForm();
        goToQuestion();
        assertScreen("[FormHierarchyHTMLActivity] Collect > Visit", "WebView item \"Name\" \"Ann\"\n  WebView item \"Photo\"\n"
                + "  WebView item \"Place\"\n  WebView item \"Route\"\n  WebView item \"Area\"\n  WebView item \"Notes on Ann\"\n");
        app.step("Notes on Ann");
        assertScreen("[FormEntryActivity] Visit", "TextView \"Notes on Ann\"");

        // a question of a field list opens the field list's screen
        goToQuestion();
        app.step("Area");
        assertScreen("[FormEntryActivity] Visit", "TextView \"Shapes\"\n  TextView \"Route\"");
    }

    @Test
    public void goesUpOutOfARepeatInstanceAndIntoAnother() throws Exception {
        startWithTheVisitForm();
        fillTheVisitForm();
        app.steps("swipe left", "swipe left", "swipe left", "swipe left", "Add group", "type:Bo", "swipe left", "type:40", "swipe left",
                "Add group");
        goToQuestion();
        assertScreen("[FormHierarchyHTMLActivity]", "WebView path \"Member (2)\"\n  WebView item \"Member name\"\n  WebView item \"Member age\"\n  M");

        app.step("Go up");
        app.step("wait");
        assertScreen("[FormHierarchyHTMLActivity]", "WebView item \"Name\" \"Ann\"", "WebView item \"Member (1)\"\n  WebView item \"Member (2)\"\n");
        // a repeat instance's row shows that instance's rows and keeps the hierarchy open
        app.step("Member (1)");
        app.step("wait");
        assertScreen("[FormHierarchyHTMLActivity]", "WebView path \"Member (1)\"\n  WebView item \"Member name\" \"Bo\"\n");
        app.step("Member age");
        assertScreen("[FormEntryActivity] Visit", "TextView \"Member (1)\"\n  TextView \"Member age\"\n  EditText \"40\"");
    }

    @Test
    public void resumesWhereTheSavedFormWasLeft() throws Exception {
        startWithTheVisitForm();
        fillTheVisitForm();
        app.steps("swipe left", "swipe left", "Save", "wait", "back", "Ignore changes", "Edit saved form (1)", "Visit", "wait");
        assertScreen("[FormEntryActivity] Visit", "TextView \"Name\"");
        goToQuestion();
        app.step("Resume");
        assertScreen("[FormEntryActivity] Visit", "TextView \"Place\"");
    }

    @Test
    public void followsALinkInALabelToItsField() throws Exception {
        startWithTheVisitForm();
        app.step("General settings");
        app.step("Links to earlier fields");
        app.step("back");
        fillTheVisitForm();
        app.steps("swipe left", "swipe left", "swipe left", "swipe left", "Do not add");
        assertScreen("[FormEntryActivity] Visit", "TextView \"Notes on Ann\"");
        app.step("Ann");
        assertScreen("[FormEntryActivity] Visit", "TextView \"Name\"\n  EditText \"Ann\"");
    }
}
