package org.raltalor.collect.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.torlatro.collect.android.R;
import com.torlatro.collect.android.widgets.FileWidget;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.AppLauncher;
import org.robolectric.RobolectricTestRunner;

/**
 * Sounds and videos recorded or chosen in other apps, and files chosen for a file question.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioVideoFileWidgetsTest {

    /** A file another app holds, and the URI it shares it under. */
    private static Uri shared(MediaForm form, String name, String content) throws Exception {
        File file = new File(form.screen.getFilesDir(), "picked/" + name);
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        return FileProvider.getUriForFile(form.screen, form.screen.getPackageName() + ".provider.files", file);
    }

    private static String answerFile(MediaForm form, MediaWidget widget) throws Exception {
        return FileUtils.readFileToString(new File(form.instanceFolder, widget.getAnswer().getDisplayText()), StandardCharsets.UTF_8);
    }

    @Test
    public void aChosenSoundOrARecordedVideoIsCopiedIntoTheInstanceAndPlayedAgain() throws Exception {
        MediaForm form = new MediaForm();
        AudioWidget sound = new AudioWidget(form.screen, form.prompt("sound"), false);
        MediaForm.click(sound, R.string.choose_sound);
        Intent choose = form.sent();
        assertEquals(Intent.ACTION_GET_CONTENT, choose.getAction());
        assertEquals("audio/*", choose.getType());
        sound.setBinaryData(new Intent().setData(shared(form, "interview.ogg", "hello")));
        assertTrue(sound.getAnswer().getDisplayText().endsWith(".ogg"));
        assertEquals("hello", answerFile(form, sound));

        form.save(sound);
        sound = new AudioWidget(form.screen, form.prompt("sound"), true);
        assertEquals(form.prompt("sound").getAnswerText(), sound.getAnswer().getDisplayText());
        MediaForm.click(sound, R.string.play_audio);
        Intent play = shadowOf(form.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        try {
            MediaForm.click(sound, R.string.choose_sound);
            fail("a read-only sound can't be changed");
        } catch (AssertionError expected) {
        }

        VideoWidget clip = new VideoWidget(form.screen, form.prompt("clip"), false);
        MediaForm.click(clip, R.string.capture_video);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, form.sent().getAction());
        File recorded = new File(form.screen.getFilesDir(), "VID_1.mp4");
        FileUtils.writeStringToFile(recorded, "frames", StandardCharsets.UTF_8);
        clip.setBinaryData(new Intent().setData(Uri.fromFile(recorded)));
        assertEquals("frames", answerFile(form, clip));
        clip.setBinaryData(null);   // no file handed back: the answer stays
        assertEquals("frames", answerFile(form, clip));
    }

    @Test
    public void aChosenFileOfAnAllowedTypeIsTheAnswerAndOthersAreRefused() throws Exception {
        MediaForm form = new MediaForm();
        FileWidget doc = new FileWidget(form.screen, form.prompt("doc"));
        MediaForm.click(doc, R.string.choose_file);
        assertEquals(Intent.ACTION_GET_CONTENT, form.sent().getAction());
        assertTrue(doc.isWaitingForBinaryData());
        // the form screen hands the file widget the chosen file's path
        String report = org.raltalor.collect.android.utilities.FileUtils.getFile(form.screen,
                shared(form, "report.pdf", "%PDF")).getAbsolutePath();
        doc.setBinaryData(report);
        assertFalse(doc.isWaitingForBinaryData());
        String name = doc.getAnswer().getDisplayText();
        assertTrue(name, name.matches("report-\\d+\\.pdf"));
        assertEquals("%PDF", FileUtils.readFileToString(new File(form.instanceFolder, name), StandardCharsets.UTF_8));

        for (String allowed : new String[]{"notes.txt", "memo.ogg"}) {
            File file = new File(form.screen.getFilesDir(), allowed);
            FileUtils.writeStringToFile(file, allowed, StandardCharsets.UTF_8);
            doc.setBinaryData(file);
            assertTrue(doc.getAnswer().getDisplayText().endsWith(allowed.substring(allowed.indexOf('.'))));
        }
        String[][] refused = {{"photo.png", "I'm sorry, but that file type is not allowed (image/png)."},
                {"data.zzz", "Your device cannot determine the mime type of this file: data.zzz"}};
        form.save(doc);
        for (String[] file : refused) {
            try {
                doc.setBinaryData(new File(form.screen.getFilesDir(), file[0]));
                fail(file[0]);
            } catch (IllegalArgumentException e) {
                assertEquals(file[1], e.getMessage());
            }
            // a new choice drops the answer first, so a refused one leaves none
            assertNull(doc.getAnswer());
        }

        doc = new FileWidget(form.screen, form.prompt("doc"));
        TextView shown = (TextView) doc.getChildAt(doc.getChildCount() - 2);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertTrue(shown.getText().toString().endsWith(".ogg"));
    }

    /** Chooses the file, of that name, for the file question shown, as another app hands it back. */
    private static void choose(AppLauncher app, String name) throws Exception {
        app.step("Choose file");
        File file = new File(app.current().getFilesDir(), name);
        FileUtils.writeStringToFile(file, name, StandardCharsets.UTF_8);
        shadowOf(app.current()).receiveResult(app.unhandled.get(app.unhandled.size() - 1), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        app.settle();
    }

    @Test
    public void onTheFormScreenARefusedFileShowsItsMessageAndAnAllowedFileItsName() throws Exception {
        AppLauncher app = new AppLauncher();
        app.start();
        app.dismissWelcome();
        app.installFormPackage(new File(AudioVideoFileWidgetsTest.class.getResource("/forms/files").toURI()));
        app.steps("Fill blank form", "Files", "wait");
        choose(app, "holiday.png");
        assertTrue(app.screen(), app.screen().contains("toast: I'm sorry, but that file type is not allowed (image/png).")
                && app.screen().contains("\"Paper\""));
        choose(app, "paper.csv");
        assertTrue(app.screen(), app.screen().matches("(?s).*\"Current selection: paper-\\d+\\.csv\".*"));
        app.step("swipe left");
        assertTrue(app.screen(), app.screen().contains("\"Note\""));
    }
}
