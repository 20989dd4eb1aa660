package org.raltalor.collect.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.torlatro.collect.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A barcode read by a scanner app.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeWidgetTest {

    @Test
    public void theScannedTextIsTheAnswerAndShownAgain() throws Exception {
        MediaForm form = new MediaForm();
        BarcodeWidget code = new BarcodeWidget(form.screen, form.prompt("code"));
        MediaForm.click(code, R.string.get_barcode);
        assertEquals("com.google.zxing.client.android.SCAN", form.sent().getAction());
        assertTrue(code.isWaitingForBinaryData());
        code.setBinaryData(new Intent().putExtra("SCAN_RESULT", "4006381333931"));
        assertFalse(code.isWaitingForBinaryData());
        assertEquals("4006381333931", code.getAnswer().getDisplayText());

        form.save(code);
        code = new BarcodeWidget(form.screen, form.prompt("code"));
        assertEquals("4006381333931", code.getAnswer().getDisplayText());
        code.clearAnswer();
        assertNull(code.getAnswer());
    }
}
