package org.raltalor.collect.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torlatro.collect.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Answers given by the external app an "ex:" appearance names, with the parameters it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalAppWidgetsTest {

    @Test
    public void theAppIsSentItsParametersAndItsValueIsTheAnswer() throws Exception {
        MediaForm form = new MediaForm();
        ExStringWidget size = new ExStringWidget(form.screen, form.prompt("size"));
        assertFalse(size.mAnswer.isEnabled());
        MediaForm.click(size, R.string.launch_app);
        Intent sent = form.sent();
        assertEquals("org.example.MEASURE", sent.getAction());
        assertEquals("cm", sent.getStringExtra("unit"));
        assertEquals("Ann", sent.getStringExtra("who"));
        assertEquals("AnnAnn", sent.getStringExtra("twice"));
        assertEquals("", sent.getStringExtra("value"));
        assertTrue(size.isWaitingForBinaryData());
        size.setBinaryData(new Intent().putExtra("value", "12.5 cm"));
        assertFalse(size.isWaitingForBinaryData());
        assertEquals("12.5 cm", size.getAnswer().getDisplayText());
        form.save(size);
        assertEquals("12.5 cm", new ExStringWidget(form.screen, form.prompt("size")).getAnswer().getDisplayText());

        ExIntegerWidget count = new ExIntegerWidget(form.screen, form.prompt("count"));
        MediaForm.click(count, R.string.launch_app);
        assertEquals("org.example.COUNT", form.sent().getAction());
        count.setBinaryData(new Intent().putExtra("value", 7));
        try {
            count.setBinaryData(new Intent().putExtra("value", "seven"));
            fail("not a whole number");
        } catch (NumberFormatException expected) {
        }
        assertEquals(7, count.getAnswer().getValue());

        ExPrinterWidget label = new ExPrinterWidget(form.screen, form.prompt("label"));
        MediaForm.click(label, R.string.print);
        sent = form.sent();
        assertEquals("org.example.PRINT", sent.getAction());
        assertEquals("2", sent.getStringExtra("copies"));
        assertEquals("Box of Ann", sent.getStringExtra("value"));
        label.setBinaryData(new Intent().putExtra("value", "printed"));
        assertEquals("Box of Ann", label.getAnswer().getDisplayText());
    }

    @Test
    public void withoutTheAppTheAnswerIsTyped() throws Exception {
        MediaForm form = new MediaForm();
        shadowOf(form.screen.getApplication()).checkActivities(true);
        ExDecimalWidget size = new ExDecimalWidget(form.screen, form.prompt("size"));
        MediaForm.click(size, R.string.launch_app);
        assertFalse(size.isWaitingForBinaryData());
        assertEquals(form.screen.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
        assertTrue(size.mAnswer.isEnabled());
        size.mAnswer.setText("4.25");
        assertEquals(4.25, size.getAnswer().getValue());
    }
}
