package com.torlatro.collect.android.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.torlatro.collect.android.R;
import com.torlatro.collect.util.ToastUtil;
import com.torlatro.commons.utils.SharedUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.widgets.IBinaryWidget;
import org.raltalor.collect.android.widgets.QuestionWidget;

/**
 * FileWidget presents a simple UI that allows the user to select a file
 * from their device. When a file is chosen, a copy of it is stored within the
 * instance folder and its name becomes the answer.
 */
public class FileWidget extends QuestionWidget implements IBinaryWidget {

    private static final String TAG = "FileWidget";

    private final String mInstanceFolder;
    private String mBinaryName;
    private Button mChooseButton;
    private TextView mFilenameView;

    public FileWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        // Copied files go into the folder holding the instance file.
        mInstanceFolder = Collect.getInstance().getFormController().getInstancePath().getParent();
        setOrientation(LinearLayout.VERTICAL);

        TableLayout.LayoutParams params = new TableLayout.LayoutParams();
        params.setMargins(7, 5, 7, 5);

        // setup the filename view
        mFilenameView = new TextView(context);
        mFilenameView.setId(QuestionWidget.newUniqueId());

        // setup choose button
        mChooseButton = new Button(getContext());
        mChooseButton.setId(QuestionWidget.newUniqueId());
        mChooseButton.setText(getContext().getString(R.string.choose_file));
        mChooseButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
        mChooseButton.setPadding(20, 20, 20, 20);
        mChooseButton.setEnabled(!prompt.isReadOnly());
        mChooseButton.setLayoutParams(params);

        // launch the activity for the user to choose.
        mChooseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Collect.getInstance().getActivityLogger().logInstanceAction(this,
                        "chooseButton", "click",
                        mPrompt.getIndex());
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("*/*"); // can the extension be used to increase
                // specificity?
                try {
                    // Records which question awaits the chooser result, so the returned file is
                    // routed to this widget.
                    Collect.getInstance()
                            .getFormController()
                            .setIndexWaitingForData(
                                    mPrompt.getIndex());
                    // request code of the file chooser
                    ((Activity) getContext()).startActivityForResult(i,
                            22);
                } catch (ActivityNotFoundException e) {
                    ToastUtil.showToast(getContext(),
                            getContext().getString(R.string.activity_not_found,
                                    "choose file"), 0);
                    // With no chooser to answer, no question may be left marked as waiting.
                    Collect.getInstance()
                            .getFormController()
                            .setIndexWaitingForData(null);
                }
            }
        });

        LinearLayout.LayoutParams nestedViewParams = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        nestedViewParams.setMargins(10, 10, 10, 0);

        // finish complex layout
        addView(mFilenameView, nestedViewParams);
        addView(mChooseButton);

        // and hide the widget if the field is read-only
        if (prompt.isReadOnly()) {
            mChooseButton.setVisibility(View.GONE);
        }

        mFilenameView.setVisibility(View.GONE);

        // retrieve answer from data model and update ui
        mBinaryName = prompt.getAnswerText();
        if (mBinaryName != null) {
            mFilenameView.setVisibility(View.VISIBLE);
            mFilenameView.setText("Current selection: " + mBinaryName);
        }
    }

    @Override
    public void clearAnswer() {
        // Only the name is dropped. A copy already made in the instance folder stays on disk.
        deleteMedia();
        mFilenameView.setVisibility(View.GONE);
        mFilenameView.setText("");
    }

    @Override
    public IAnswerData getAnswer() {
        if (mBinaryName != null) {
            return new StringData(mBinaryName);
        } else {
            return null;
        }
    }

    @Override
    public void setBinaryData(Object binaryuri) {
        // when replacing an answer. remove the current media.
        if (mBinaryName != null) {
            deleteMedia();
        }

        // get file that's been returned.
        if (binaryuri == null) {
            // A null result leaves the widget with no answer.
            return;
        }

        String selectedPath;
        if (binaryuri instanceof String) {
            selectedPath = (String) binaryuri;
        } else {
            // Any non-String value is cast to File; other types throw ClassCastException.
            selectedPath = ((File) binaryuri).getAbsolutePath();
        }

        String fileName = FilenameUtils.getName(selectedPath);
        String fileType = FilenameUtils.getExtension(selectedPath);

        // Make sure that the file chosen matches the mimetypes for this
        // question.
        String expectedMimeType = mPrompt.getFormElement().getAdditionalAttribute(null, "mediatype");
        if (StringUtils.isBlank(expectedMimeType)) {
            throw new IllegalStateException("Cannot store the file. No acceptable mime types were found for this question.");
        }

        List<String> expectedMimeTypes = SharedUtils.splitTrimmed(expectedMimeType, ",", " ");
        String actualMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType.toLowerCase(Locale.ROOT));
        // A missing or unknown extension stops here, before any type checking.
        if (StringUtils.isBlank(actualMimeType)) {
            throw new IllegalArgumentException("Your device cannot determine the mime type of this file: " + fileName);
        }

        // Validation runs before the copy, so a rejected file is never copied.
        validateMimeType(actualMimeType, fileName, expectedMimeTypes);

        // get the file path and create a copy in the instance folder
        String destPath = mInstanceFolder + File.separator
                + FilenameUtils.getBaseName(fileName) + "-" + System.currentTimeMillis()
                + "." + fileType;
        File source = new File(selectedPath);
        File newMedia = new File(destPath);
        FileUtils.copyFile(source, newMedia);

        // The answer changes only once the copy exists.
        if (newMedia.exists()) {
            mBinaryName = newMedia.getName();
            Log.i(TAG, "Setting current answer to " + newMedia.getName());
        } else {
            throw new IllegalStateException("The selected file was not found under this path: " + newMedia.getAbsolutePath());
        }

        // and reset the index
        Collect.getInstance().getFormController().setIndexWaitingForData(null);
    }

    /**
     * Checks that the selected file matches one of the expected mime types or extensions.
     * An expected mime type ending in "/*" accepts any subtype of its main type.
     *
     * @param actualMimeType    the mime type for the selected file
     * @param fileName          the name of the selected file
     * @param expectedMimeTypes the list of mime types that are expected for this question type.
     */
    protected void validateMimeType(String actualMimeType, String fileName, List<String> expectedMimeTypes) {
        // Entries containing "/" are mime types; the rest are extensions. The first match returns
        // and no match throws.
        for (String expectedMimeType : expectedMimeTypes) {
            if (expectedMimeType.contains("/")) {
                if (expectedMimeType.equals(actualMimeType)) {
                    return;
                }
                if (expectedMimeType.endsWith("/*")) {
                    String wildCard = expectedMimeType.substring(0, expectedMimeType.indexOf("/*"));
                    if (actualMimeType.contains("/") && actualMimeType.substring(0, actualMimeType.indexOf("/")).equals(wildCard)) {
                        return;
                    }
                }
            } else {

                // Leading dots are stripped, so ".pdf", "..pdf" and "pdf" all mean "pdf". The
                // comparison is case-sensitive, so "pdf" does not accept "report.PDF".
                while (expectedMimeType.startsWith(".")) {
                    expectedMimeType = expectedMimeType.substring(1);
                }
                if (expectedMimeType.equals(FilenameUtils.getExtension(fileName))) {
                    return;
                }
            }
        }

        throw new IllegalArgumentException("I'm sorry, but that file type is not allowed (" + actualMimeType + ").");
    }

    /**
     * Clears the current answer.
     */
    private void deleteMedia() {
        mBinaryName = null;
    }

    @Override
    public void setFocus(Context context) {
        // Hide the soft keyboard if it's showing.
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    @Override
    public boolean isWaitingForBinaryData() {
        // False when no question is waiting, because equals(null) is false.
        return mPrompt.getIndex().equals(Collect.getInstance().getFormController().getIndexWaitingForData());
    }

    @Override
    public void cancelWaitingForBinaryData() {
        Collect.getInstance().getFormController().setIndexWaitingForData(null);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // Long presses go to the button, which is the widget's main touch target.
        mChooseButton.setOnLongClickListener(l);
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        mChooseButton.cancelLongPress();
    }

}
