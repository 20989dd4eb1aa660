package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.provider.MediaStore;

import com.torlatro.collect.android.R;

import org.elrovex.form.api.FormEntryPrompt;

/**
 * A video that a camera app records, or that the user chooses; it can be played.
 */
public class VideoWidget extends MediaWidget {

    public VideoWidget(Context context, FormEntryPrompt prompt, boolean readOnly) {
        super(context, prompt, readOnly, MediaStore.ACTION_VIDEO_CAPTURE, R.string.capture_video,
                "video/*", R.string.choose_video);
    }
}
