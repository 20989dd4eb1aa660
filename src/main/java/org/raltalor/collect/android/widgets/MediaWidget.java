package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.torlatro.collect.android.R;
import com.torlatro.collect.util.BitmapUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * A question answered with a media file that another app records or chooses: the file is copied
 * into the instance folder and its name is the answer. An image is shown, a sound or a video can
 * be played.
 */
public class MediaWidget extends BinaryWidget {

    private static final String TAG = "MediaWidget";

    private final String mInstanceFolder;
    private final String mMimeType;
    protected final ImageView mImageView;
    private final Button mPlayButton;
    protected String mBinaryName;

    /**
     * @param captureAction the action of the app that records the media, null for none
     * @param chooseLabel   the label of the button that chooses a file of the media type, 0 for none
     */
    protected MediaWidget(Context context, FormEntryPrompt prompt, boolean readOnly, final String captureAction,
                          final int captureLabel, String mimeType, final int chooseLabel) {
        super(context, prompt, readOnly);
        mInstanceFolder = Collect.getInstance().getFormController().getInstancePath().getParent();
        mMimeType = mimeType;
        if (captureAction != null) {
            addButton(captureLabel, v -> startForAnswer(captureIntent(captureAction), noApp(captureLabel)));
        }
        if (chooseLabel != 0) {
            addButton(chooseLabel, v -> {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType(mMimeType);
                startForAnswer(i, noApp(chooseLabel));
            });
        }
        addView(mAnswerText, mLayout);
        if (mimeType.startsWith("image/")) {
            mImageView = new ImageView(context);
            mImageView.setId(QuestionWidget.newUniqueId());
            mImageView.setAdjustViewBounds(true);
            addView(mImageView, mLayout);
            mPlayButton = null;
        } else {
            mImageView = null;
            mPlayButton = new Button(context);
            mPlayButton.setId(QuestionWidget.newUniqueId());
            mPlayButton.setText(mimeType.startsWith("audio/") ? R.string.play_audio : R.string.play_video);
            mPlayButton.setOnClickListener(v -> play(getAnswerFile(), mMimeType, mPlayButton.getText()));
            addView(mPlayButton, mLayout);
        }
        mBinaryName = prompt.getAnswerText();
        showAnswer();
    }

    /**
     * The intent that asks the recording app for the media.
     */
    protected Intent captureIntent(String action) {
        return new Intent(action);
    }

    /**
     * The file a recording app wrote where it was asked to, when it hands back no URI; null here.
     */
    protected File capturedFile() {
        return null;
    }

    /**
     * The answer's file in the instance folder, null without an answer.
     */
    protected File getAnswerFile() {
        return mBinaryName == null ? null : new File(mInstanceFolder, mBinaryName);
    }

    /**
     * Shows the answer's file name, its image, or the button that plays it.
     */
    protected void showAnswer() {
        mAnswerText.setText(mBinaryName);
        mAnswerText.setVisibility(mBinaryName == null ? View.GONE : View.VISIBLE);
        if (mImageView != null) {
            File file = getAnswerFile();
            mImageView.setImageBitmap(file == null ? null
                    : BitmapUtils.getScaledBitmap(file.getAbsolutePath(), getResources().getDisplayMetrics().widthPixels));
        } else {
            mPlayButton.setVisibility(mBinaryName == null ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Takes the recorded or chosen file (the URI of the returned intent, else the file the app was
     * asked to write) as the answer, as a copy in the instance folder. No file leaves the answer as
     * it was.
     */
    @Override
    public void setBinaryData(Object answer) {
        Uri uri = answer == null ? null : ((Intent) answer).getData();
        File source;
        try {
            source = uri == null ? capturedFile() : FileUtils.getFile(getContext(), uri);
        } catch (IOException e) {
            throw new IllegalStateException("The file could not be read: " + uri, e);
        }
        cancelWaitingForBinaryData();
        if (source == null || !source.exists()) {
            return;
        }
        File media = new File(mInstanceFolder, System.currentTimeMillis() + "." + FilenameUtils.getExtension(source.getName()));
        String error = FileUtils.copyFile(source, media);
        if (error != null) {
            throw new IllegalStateException(error);
        }
        if (uri == null) {
            // taken once: a later result without a file finds none
            source.delete();
        }
        Log.i(TAG, "Setting current answer to " + media.getName());
        mBinaryName = media.getName();
        showAnswer();
    }

    /**
     * Drops the answer's name; the file stays in the instance folder.
     */
    @Override
    public void clearAnswer() {
        mBinaryName = null;
        showAnswer();
    }

    @Override
    public IAnswerData getAnswer() {
        return mBinaryName == null ? null : new StringData(mBinaryName);
    }
}
