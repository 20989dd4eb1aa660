package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.torlatro.collect.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * An image question: a camera app takes the picture, or the user chooses one; the picture is shown.
 * The camera and drawing apps write to the app's temporary picture files.
 */
public class ImageWidget extends MediaWidget {

    public ImageWidget(Context context, FormEntryPrompt prompt, boolean readOnly) {
        this(context, prompt, readOnly, true, R.string.choose_image, 0);
    }

    /**
     * @param camera      whether a camera app may take the picture
     * @param chooseLabel the label of the button that chooses a picture, 0 for none
     * @param drawLabel   the label of the button that has a drawing app draw on the picture (or on a
     *                    blank page when there is none), 0 for none
     */
    protected ImageWidget(Context context, FormEntryPrompt prompt, boolean readOnly, boolean camera,
                          int chooseLabel, final int drawLabel) {
        super(context, prompt, readOnly, camera ? MediaStore.ACTION_IMAGE_CAPTURE : null, R.string.capture_image,
                "image/*", chooseLabel);
        if (drawLabel != 0) {
            addButton(drawLabel, v -> draw(drawLabel));
        }
    }

    @Override
    protected Intent captureIntent(String action) {
        File picture = new File(Collect.getTempFilePath());
        picture.delete();
        new File(Collect.getTempDrawFilePath()).delete();
        Intent i = new Intent(action);
        i.putExtra(MediaStore.EXTRA_OUTPUT, shareableUri(picture));
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return i;
    }

    /**
     * Has a drawing app edit a copy of the picture, or a blank page.
     */
    private void draw(int label) {
        File drawing = new File(Collect.getTempDrawFilePath());
        new File(Collect.getTempFilePath()).delete();
        File picture = getAnswerFile();
        if (picture != null && picture.exists()) {
            FileUtils.copyFile(picture, drawing);
        } else {
            Bitmap blank = Bitmap.createBitmap(getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
            blank.eraseColor(Color.WHITE);
            try (FileOutputStream out = new FileOutputStream(drawing)) {
                blank.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write the page to draw on: " + drawing, e);
            }
        }
        Uri uri = shareableUri(drawing);
        Intent i = new Intent(Intent.ACTION_EDIT);
        i.setDataAndType(uri, "image/*");
        i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startForAnswer(i, noApp(label));
    }

    /**
     * The drawing, else the picture the camera took.
     */
    @Override
    protected File capturedFile() {
        File drawing = new File(Collect.getTempDrawFilePath());
        return drawing.exists() ? drawing : new File(Collect.getTempFilePath());
    }
}
