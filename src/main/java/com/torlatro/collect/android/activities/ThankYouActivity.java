/*
 * Shows a closing screen after a form: optional images loaded from file paths in the intent, then
 * a thank-you message, and an exit button that finishes with a result code taken from the intent.
 * The message is drawn as plain text or as HTML in a web view, depending on the workspace's label
 * display setting. In the HTML case the images, web view and button stay invisible until the web
 * view reports it has rendered, then appear together a short moment later.
 */
package com.torlatro.collect.android.activities;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlatro.collect.AppCompatDefaultActivity;
import com.torlatro.collect.android.R;
import com.torlatro.collect.util.HTMLUtils;

import java.util.List;

import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.preferences.AdminPreferencesActivity;
import org.raltalor.collect.android.views.NonScrollableWebview;

/**
 * {@link ThankYouActivity} shows users configurable thank you message
 */
public class ThankYouActivity extends AppCompatDefaultActivity {

    /**
     * Intent extra keys: the message string, an ArrayList of image file paths, and the int result
     * code handed back on exit.
     */
    public static final String THANK_YOU_TEXT_EXTRA = "ThankYouText";
    public static final String THANK_YOU_IMAGES_EXTRA = "ThankYouImages";
    public static final String RESULT_CODE_EXTRA = "resultCode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_thank_you);
        setTitle(Collect.getCurrentWorkspaceName());
        initToolbar();
        final ViewGroup imagesContainer = findViewById(R.id.thank_you_images_cont);
        // May be null when the caller supplied no images; both the image loop and the HTML branch
        // check for that.
        final List<String> introImages = getIntent().getStringArrayListExtra(THANK_YOU_IMAGES_EXTRA);
        final String thankYouText = getIntent().getStringExtra(THANK_YOU_TEXT_EXTRA);

        if (introImages == null || introImages.isEmpty()) {
            imagesContainer.setVisibility(View.GONE);
        } else {
            for (String url : introImages) {
                // The string is treated as a file path and decoded into a bitmap; a path that
                // fails to decode leaves getBitmap() null.
                BitmapDrawable image = new BitmapDrawable(getResources(), url);
                // Unreadable or zero-sized images are skipped rather than added; the container
                // stays visible even if every image is skipped.
                if (image.getBitmap() == null || image.getIntrinsicHeight() <= 0 || image.getIntrinsicWidth() <= 0) {
                    continue;
                }
                ImageView imageView = new ImageView(this);
                imageView.setImageDrawable(image);
                imageView.setId(1);
                // Always display the full size of the given image.
                imageView.setScaleType(ScaleType.CENTER);
                // Padding values are in pixels: 10 px above each image and none on the other
                // sides.
                int padTop = 10;
                imageView.setPadding(0, padTop, 0, 0);

                LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                imageLp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                imagesContainer.addView(imageView, imageLp);
            }
        }

        final TextView textView = findViewById(R.id.thank_you_text);
        final NonScrollableWebview thankYouWebView = findViewById(R.id.thank_you_text_html);
        final Button exitBtn = findViewById(R.id.exit_button);

        // The admin setting is read by key with the app's default string as fallback, and
        // AdminPreferencesActivity decides whether that value means HTML rendering.
        boolean renderAsHtml = AdminPreferencesActivity.displayLabelsAsHTML(
                Collect.getWorkspaceAdminSettings().getString(
                        "label_display_behavior",
                        Collect.getInstance().getString(R.string.default_label_display_behavior)));

        if (renderAsHtml) {
            // The message is prepared for the web view using the question font size, so both
            // branches show text at the same size setting.
            String finalizedForRendering = HTMLUtils.treatHTMLForRendering(thankYouText, Collect.getQuestionFontsize());

            // INVISIBLE rather than GONE keeps each view's layout space reserved while the HTML
            // renders, so nothing shifts when they are revealed together.
            if (introImages != null && !introImages.isEmpty()) {
                imagesContainer.setVisibility(View.INVISIBLE);
            }
            textView.setVisibility(View.GONE);
            thankYouWebView.setVisibility(View.INVISIBLE);
            exitBtn.setVisibility(View.INVISIBLE);

            thankYouWebView.onRenderedCallback(new Runnable() {
                @Override
                public void run() {
                    // After the render callback fires, the reveal is posted 100 ms later on a new
                    // Handler; images are re-shown only when the list was non-empty, matching the
                    // hiding step above.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (introImages != null && !introImages.isEmpty()) {
                                imagesContainer.setVisibility(View.VISIBLE);
                            }
                            thankYouWebView.setVisibility(View.VISIBLE);
                            exitBtn.setVisibility(View.VISIBLE);
                        }
                    }, 100);
                }
            });
            // Registering the callback first means it is already set when renderHTML begins.
            thankYouWebView.renderHTML(finalizedForRendering);
        } else {
            // Plain branch: text is shown at the question font size in density-independent units,
            // the web view is removed, and the exit button keeps its layout visibility.
            textView.setText(thankYouText);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Collect.getQuestionFontsize());
            textView.setVisibility(View.VISIBLE);
            thankYouWebView.setVisibility(View.GONE);
        }

        // Defaults to -1, the value of Activity.RESULT_OK, when the caller put no result code.
        final int resultCode = getIntent().getIntExtra(RESULT_CODE_EXTRA, -1);

        exitBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The stored code is returned to the launching activity as its result.
                setResult(resultCode);
                finish();
            }
        });
    }
}
