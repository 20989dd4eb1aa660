package org.raltalor.collect.android.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.torlatro.collect.android.R;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Pictures taken by a camera app and drawn by a drawing app, through the app's file provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageWidgetsTest {

    /** Writes a small picture where the other app was asked to write it. */
    private static void writePicture(MediaForm form, Uri output, int color) throws Exception {
        Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        try (OutputStream out = form.screen.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static ImageView image(ImageWidget widget) {
        for (int i = 0; i < widget.getChildCount(); i++) {
            if (widget.getChildAt(i) instanceof ImageView) {
                return (ImageView) widget.getChildAt(i);
            }
        }
        throw new AssertionError("no image");
    }

    @Test
    public void aPictureFromTheCameraIsTheAnswerAndCanBeAnnotated() throws Exception {
        MediaForm form = new MediaForm();
        ImageWidget photo = new ImageWidget(form.screen, form.prompt("photo"), false);
        MediaForm.click(photo, R.string.capture_image);
        Intent capture = form.sent();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertTrue(photo.isWaitingForBinaryData());
        writePicture(form, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 0xffff0000);
        photo.setBinaryData(null);   // a camera app hands back no intent

        assertFalse(photo.isWaitingForBinaryData());
        String name = photo.getAnswer().getDisplayText();
        File picture = new File(form.instanceFolder, name);
        assertTrue(name, name.endsWith(".jpg") && picture.exists());
        assertNotNull(image(photo).getDrawable());

        form.save(photo);
        AnnotateWidget annotate = new AnnotateWidget(form.screen, form.prompt("photo"), false);
        assertEquals(name, annotate.getAnswer().getDisplayText());
        assertNotNull(image(annotate).getDrawable());
        MediaForm.click(annotate, R.string.annotate_image);
        Intent edit = form.sent();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        try (InputStream page = form.screen.getContentResolver().openInputStream(edit.getData())) {
            assertArrayEquals(FileUtils.readFileToByteArray(picture), IOUtils.toByteArray(page));
        }
        writePicture(form, edit.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 0xff0000ff);
        annotate.setBinaryData(new Intent().setData(edit.getData()));
        assertFalse(name.equals(annotate.getAnswer().getDisplayText()));
        assertTrue(new File(form.instanceFolder, annotate.getAnswer().getDisplayText()).exists());
    }

    @Test
    public void aSketchOrSignatureIsDrawnOnABlankPage() throws Exception {
        MediaForm form = new MediaForm();
        for (ImageWidget widget : new ImageWidget[]{new DrawWidget(form.screen, form.prompt("sketch")),
                new SignatureWidget(form.screen, form.prompt("sketch"))}) {
            MediaForm.click(widget, widget instanceof SignatureWidget ? R.string.gather_signature : R.string.draw_image);
            Intent edit = form.sent();
            try (InputStream page = form.screen.getContentResolver().openInputStream(edit.getData())) {
                assertTrue(IOUtils.toByteArray(page).length > 0);
            }
            writePicture(form, edit.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 0xff000000);
            widget.setBinaryData(null);
            assertTrue(new File(form.instanceFolder, widget.getAnswer().getDisplayText()).exists());
        }
    }
}
