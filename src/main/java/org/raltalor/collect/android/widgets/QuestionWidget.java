package org.raltalor.collect.android.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.torlatro.collect.android.R;
import com.torlatro.collect.common.widgets.Widget;
import com.torlatro.collect.util.LinkUtils;
import com.torlatro.collect.util.ToastUtil;

import java.io.File;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.reference.InvalidReferenceException;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Base of the form's question widgets: a vertical layout with the question's label (and its image,
 * audio and video) and hint, in the form's current language, above the answer views the subclass
 * adds. The form screen reads the answer with getAnswer().
 */
public abstract class QuestionWidget extends LinearLayout implements Widget {

    protected FormEntryPrompt mPrompt;
    protected final int mQuestionFontsize;
    protected final int mAnswerFontsize;
    /** Layout parameters for the answer views a subclass adds. */
    protected LinearLayout.LayoutParams mLayout;
    /** HTML a widget renders itself (field plug-ins), null for the plain widgets. */
    protected String htmlContentToBeRendered;
    /** Run by the field plug-in widgets once their page is rendered on screen. */
    protected Runnable onRenderedCallback;

    private TextView mQuestionText;
    private TextView mHelpText;

    public QuestionWidget(Context context, FormEntryPrompt prompt) {
        super(context);
        mPrompt = prompt;
        mQuestionFontsize = Collect.getQuestionFontsize();
        mAnswerFontsize = mQuestionFontsize + 2;
        setOrientation(LinearLayout.VERTICAL);
        mLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mLayout.setMargins(10, 0, 10, 0);

        addQuestionText(prompt);
        addHelpText(prompt);
    }

    /**
     * A view id no other view of the app uses.
     */
    public static int newUniqueId() {
        return View.generateViewId();
    }

    /**
     * The label, then the label's image, audio and video.
     */
    protected void addQuestionText(FormEntryPrompt prompt) {
        mQuestionText = new TextView(getContext());
        mQuestionText.setId(newUniqueId());
        prompt.resetLinksCollector();
        CharSequence text = prompt.getLongText();
        if (text != null && getContext() instanceof FormEntryActivity && prompt.getLinksCollector().hasLinks()) {
            // on the form screen, the earlier fields the label shows link to their questions
            text = LinkUtils.createTextWithLinks(text.toString(), prompt.getLinksCollector(), prompt.getForm(), (FormEntryActivity) getContext());
            LinkUtils.activateClicks(mQuestionText);
        }
        mQuestionText.setText(text);
        mQuestionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mQuestionFontsize);
        addView(mQuestionText, mLayout);

        Bitmap image = getMediaBitmap(prompt.getImageText());
        if (image != null) {
            ImageView imageView = new ImageView(getContext());
            imageView.setId(newUniqueId());
            imageView.setImageBitmap(image);
            imageView.setAdjustViewBounds(true);
            addView(imageView, mLayout);
        }
        addMediaButton(prompt.getAudioText(), "audio/*", R.string.play_audio);
        addMediaButton(prompt.getSpecialFormQuestionText("video"), "video/*", R.string.play_video);
    }

    /**
     * The hint, if the question has one.
     */
    protected void addHelpText(FormEntryPrompt prompt) {
        String hint = prompt.getHelpText();
        if (hint != null && hint.length() > 0) {
            mHelpText = new TextView(getContext());
            mHelpText.setId(newUniqueId());
            mHelpText.setText(hint);
            mHelpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mQuestionFontsize - 3);
            mHelpText.setTypeface(null, android.graphics.Typeface.ITALIC);
            addView(mHelpText, mLayout);
        }
    }

    /** A button that opens the media file of a jr:// URI in the app that plays it. */
    private void addMediaButton(String uri, final String mimeType, int label) {
        final File file = getMediaFile(uri);
        if (file == null) {
            return;
        }
        final Button button = new Button(getContext());
        button.setId(newUniqueId());
        button.setText(label);
        button.setOnClickListener(v -> play(file, mimeType, button.getText()));
        addView(button, mLayout);
    }

    /**
     * A URI of the app's provider for the file, that other apps are allowed to read and write.
     */
    protected Uri shareableUri(File file) {
        return FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider.files", file);
    }

    /**
     * Opens the file in the app that plays its type; with none, a message names what the button
     * (its label) does.
     */
    protected void play(File file, String mimeType, CharSequence label) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(shareableUri(file), mimeType);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            getContext().startActivity(i);
        } catch (ActivityNotFoundException e) {
            ToastUtil.showToast(getContext(), getContext().getString(R.string.activity_not_found, label.toString().toLowerCase()), 0);
        }
    }

    /**
     * The existing file of the form's media that a jr:// URI names, or null.
     */
    protected static File getMediaFile(String uri) {
        if (uri == null) {
            return null;
        }
        try {
            File file = new File(Collect.getInstance().getFormController().getReferenceManager().DeriveReference(uri).getLocalURI());
            return file.exists() ? file : null;
        } catch (InvalidReferenceException e) {
            return null;
        }
    }

    /**
     * The image of a jr:// URI scaled to the display, or null when there is none.
     */
    protected Bitmap getMediaBitmap(String uri) {
        File file = getMediaFile(uri);
        return file == null ? null : FileUtils.getBitmapScaledToDisplay(file,
                getResources().getDisplayMetrics().heightPixels, getResources().getDisplayMetrics().widthPixels);
    }

    @Override
    public FormEntryPrompt getPrompt() {
        return mPrompt;
    }

    @Override
    public abstract IAnswerData getAnswer();

    @Override
    public abstract void clearAnswer();

    /**
     * Hides the soft keyboard; widgets that are typed into take the focus instead.
     */
    @Override
    public void setFocus(Context context) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        if (mQuestionText != null) {
            mQuestionText.setOnLongClickListener(l);
        }
        if (mHelpText != null) {
            mHelpText.setOnLongClickListener(l);
        }
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        if (mQuestionText != null) {
            mQuestionText.cancelLongPress();
        }
        if (mHelpText != null) {
            mHelpText.cancelLongPress();
        }
    }

    /**
     * The plain widgets are complete once built.
     */
    @Override
    public void render() {
    }

    @Override
    public void onScreenReady() {
    }

    @Override
    public void dispose() {
    }

    @Override
    public void handleOrientationChange() {
    }

    @Override
    public boolean shouldRenderInFullScreen() {
        return false;
    }

    /**
     * False: the form screen shows its own required message; true lets handleRequiredMessage show it.
     */
    @Override
    public boolean isDefaultRequiredMessageDisabled() {
        return false;
    }

    @Override
    public boolean isDefaultConstraintMessageDisabled() {
        return false;
    }

    @Override
    public void handleRequiredMessage(String message) {
    }

    @Override
    public void handleConstraintMessage(String message) {
    }
}
