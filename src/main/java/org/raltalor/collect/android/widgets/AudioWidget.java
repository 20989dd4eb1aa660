package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.provider.MediaStore;

import com.torlatro.collect.android.R;

import org.elrovex.form.api.FormEntryPrompt;

/**
 * A sound that a recorder app records, or that the user chooses; it can be played.
 */
public class AudioWidget extends MediaWidget {

    public AudioWidget(Context context, FormEntryPrompt prompt, boolean readOnly) {
        super(context, prompt, readOnly, MediaStore.Audio.Media.RECORD_SOUND_ACTION, R.string.capture_audio,
                "audio/*", R.string.choose_sound);
    }
}
