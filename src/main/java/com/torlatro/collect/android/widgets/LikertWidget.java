/*
 * Shows a select-one question as a horizontal seek bar whose positions map one to one onto the
 * choice list, with a row of text labels and a row of optional images beneath it. The constructor
 * builds the bar and both rows in a vertical layout, then posts a runnable that places labels and
 * images once widths are known and restores a saved answer by matching choice values. Taps on the
 * bar, the labels or the images go through setSelectedSeekBarValue, which moves the progress and
 * sets hasSelectedValue. getAnswer turns the progress index into a SelectOneData only while that
 * flag is set, and updateSelectedValueStatus keeps the thumb look in step with it.
 */
package com.torlatro.collect.android.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.torlatro.collect.android.R;
import com.torlatro.elrovex.external.ExternalSelectChoice;
import com.torlatro.collect.util.ToastUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.reference.InvalidReferenceException;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.widgets.QuestionWidget;

/**
 * Displays a seekbar with a likert scale.
 * Enables the user to select a value from the scale.
 * The answer is a select-one answer holding the selected choice.
 */
public class LikertWidget extends QuestionWidget {
    private static final String TAG = "LikertWidget";

    /**
     * True once a choice has been picked by the user or restored from a saved answer. It is needed
     * because progress 0 is both the first choice and the cleared state, and getAnswer returns
     * null while this is false.
     */
    private boolean hasSelectedValue = false;
    private List<SelectChoice> items;
    private FormEntryPrompt prompt;
    private RelativeLayout imagesLayout;
    private RelativeLayout labelsLayout;
    /**
     * Set when the caller passes no label count; only then do the outer labels and the choice
     * images select a value when tapped.
     */
    private boolean isPureLikertAppearance = false;
    private SeekBar seekBar;
    private RelativeLayout seekBarLayout;
    /**
     * Pixel width used to shift the outer labels so they line up with the edges of the first and
     * last tick. It is the tick drawable's width when ticks are drawn, otherwise the thumb's
     * width, and it stays 0 if the tick mark reflection call fails.
     */
    private int tickMarkWidth;
    /**
     * Label count after clamping to the number of choices; the spread-labels branch of
     * addLabelsBelowSeekbar overwrites it with the item count.
     */
    private int numberOfLabels;
    /**
     * Marks scales with more than 10 choices but only 2 or 3 labels, which are drawn without ticks
     * so they look like a continuous slider.
     */
    private boolean isContinuousLikeCase = false;

    public LikertWidget(Context context, final FormEntryPrompt prompt, List<SelectChoice> items, Integer numberOfLabels) {
        super(context, prompt);
        this.items = items;

        // At least two choices are required because the seek bar max is the count minus one, and
        // both the tap handler and the label layout divide by that max.
        if (this.items == null || this.items.size() < 2) {
            throw new RuntimeException("Likert scale needs at least 2 values.");
        }

        if (numberOfLabels == null) {
            this.isPureLikertAppearance = true;
        }

        // A missing label count, or one above the choice count, falls back to the choice count.
        // With 5 choices a request for 7 labels gives 5, while a request for 1 is kept and then
        // rejected below.
        Integer actualNumberOfLabels = (numberOfLabels == null || numberOfLabels > this.items.size()) ? this.items.size() : numberOfLabels;

        if (actualNumberOfLabels < 2) {
            throw new RuntimeException("Number of labels should be >= 2.");
        }

        this.numberOfLabels = actualNumberOfLabels;
        this.prompt = prompt;

        LinearLayout likertLayout = new LinearLayout(context);
        likertLayout.setOrientation(LinearLayout.VERTICAL);

        if (this.items != null) {

            final Drawable defaultThumb = getDefaultThumb();

            /* create seek bar */
            this.seekBar = new CustomSeekBar(context);
            this.seekBar.setId(QuestionWidget.newUniqueId());
            // Read-only prompts get a disabled, unfocusable bar.
            this.seekBar.setEnabled(!prompt.isReadOnly());
            this.seekBar.setFocusable(!prompt.isReadOnly());
            // Progress runs from 0 to count minus one, so the progress value is used directly as
            // the index into items.
            this.seekBar.setMax(this.items.size() - 1);
            // Horizontal padding is at least half the thumb width so the thumb stays inside the
            // view at either end; the vertical 10 is scaled for screen density after layout.
            this.seekBar.setPadding(
                Math.max(this.seekBar.getPaddingLeft(), defaultThumb.getIntrinsicWidth() / 2),
                10,
                Math.max(this.seekBar.getPaddingRight(), defaultThumb.getIntrinsicWidth() / 2),
                10
            );

            this.seekBarLayout = new RelativeLayout(getContext());
            this.seekBarLayout.setPadding(0, 0, 0, 0);
            this.seekBarLayout.addView(this.seekBar, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ));

            this.seekBar.setThumb(defaultThumb);

            // From Lollipop on, the progress tint is made transparent for every listed state, so
            // the track up to the thumb looks no different from the rest. The split track is
            // turned off so the track runs unbroken under the thumb. A reflection failure only
            // prints the trace and leaves the default tint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final int[][] states = new int[][]{
                    new int[]{android.R.attr.state_enabled},
                    new int[]{-android.R.attr.state_enabled},
                    new int[]{-android.R.attr.state_checked},
                    new int[]{android.R.attr.state_pressed}
                };

                final int[] colors = new int[]{
                    Color.argb(0, 0, 0, 0),
                    Color.argb(0, 0, 0, 0),
                    Color.argb(0, 0, 0, 0),
                    Color.argb(0, 0, 0, 0),
                };

                /* make the progress part of the track transparent, called via reflection */
                try {
                    Method setProgressTintList = SeekBar.class.getMethod("setProgressTintList", new Class[]{ColorStateList.class});
                    setProgressTintList.invoke(this.seekBar, new ColorStateList(states, colors));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                this.seekBar.setSplitTrack(false);
            }

            // For example, 11 choices with 3 labels is continuous-like, while 10 choices with 3
            // labels, or 11 choices with 4 labels, are not.
            this.isContinuousLikeCase = this.items.size() > 10 && (actualNumberOfLabels == 2 || actualNumberOfLabels == 3);

            // Tick marks are drawn only from Nougat on, for non-continuous scales with more than
            // two choices. updateSelectedValueStatus tests the same three conditions to decide
            // whether the ticks alone show the positions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !isContinuousLikeCase && this.items.size() > 2) {
                try {
                    Method seekBarSetTickMark = SeekBar.class.getMethod("setTickMark", Drawable.class);
                    Drawable tickMark = context.getResources().getDrawable(R.drawable.likert_tickmark);
                    seekBarSetTickMark.invoke(this.seekBar, tickMark);
                    this.tickMarkWidth = tickMark.getIntrinsicWidth();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // no tick marks are drawn, so the thumb width is used
                // when positioning the labels
                this.tickMarkWidth = defaultThumb.getIntrinsicWidth();
            }

            this.seekBar.setOnTouchListener(new OnTouchListener() {
                private int SENSITIVITY = 50;
                private Float startX = null;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every event, moves included, is consumed, so the seek bar's own dragging
                    // never runs and a value can only be chosen by a tap.
                    boolean consumeEvent = true;

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        this.startX = event.getX();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // An up event with no recorded down is swallowed without selecting
                        // anything.
                        if (this.startX == null) {
                            return true;
                        }

                        // A finger that moved more than 50 pixels between down and up counts as a
                        // swipe, so nothing is selected.
                        if (Math.abs(this.startX - event.getX()) > this.SENSITIVITY) {
                            this.startX = null;
                            return true;
                        }

                        // get width of available sliding track
                        int sliderTrackWidth = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();

                        int mouseX = (int) event.getX();

                        // distance to the closest tick found so far
                        Integer closestTickPosition = null;
                        // index of the closest tick
                        int selectedTickIndex = 0;

                        // Tick i sits at paddingLeft plus trackWidth times i over max. With
                        // padding 20, track 300 and max 4, the ticks fall at 20, 95, 170, 245 and
                        // 320. A tap at x 140 then has distances 120, 45, 30, 105 and 180, which
                        // picks index 2. Ties keep the earlier tick because only a strictly
                        // smaller distance wins.
                        for (int i = 0; i <= seekBar.getMax(); i++) {
                            int distance = Math.abs(seekBar.getPaddingLeft() + (sliderTrackWidth * i / seekBar.getMax()) - mouseX);

                            if (closestTickPosition == null) {
                                closestTickPosition = distance;
                            } else if (distance < closestTickPosition) {
                                closestTickPosition = distance;
                                selectedTickIndex = i;
                            }
                        }

                        setSelectedSeekBarValue(selectedTickIndex);
                        this.startX = null;
                    }

                    return consumeEvent;
                }
            });

            likertLayout.addView(this.seekBarLayout);

            this.labelsLayout = new RelativeLayout(getContext());
            this.labelsLayout.setPadding(0, 0, 0, 0);
            likertLayout.addView(this.labelsLayout);

            this.imagesLayout = new RelativeLayout(getContext());
            this.imagesLayout.setPadding(0, 5, 0, 0);
            likertLayout.addView(this.imagesLayout, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ));

            // Widths are zero until the first layout pass, so density padding, label placement and
            // restoring the saved answer wait until the view is laid out.
            likertLayout.post(new Runnable() {
                @Override
                public void run() {
                    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                    int densityDpi = displayMetrics.densityDpi;
                    // Scales the top padding from mdpi units to pixels, so 10 at 480 dpi becomes
                    // 30. The new value is only applied when it grows, so screens at or below 160
                    // dpi keep 10.
                    int paddingY = (seekBar.getPaddingTop() * densityDpi) / 160;

                    if (paddingY > seekBar.getPaddingTop()) {
                        seekBar.setPadding(seekBar.getPaddingLeft(), paddingY, seekBar.getPaddingRight(), paddingY);
                    }

                    LikertWidget.this.addLabelsBelowSeekbar(likertLayout);

                    // A saved answer is expected to hold a Selection. Its value is compared with
                    // each choice's value, and if none matches the widget stays unselected.
                    String formerSelectedValue = prompt.getAnswerValue() != null ? ((Selection) prompt.getAnswerValue().getValue()).getValue() : null;

                    if (formerSelectedValue != null) {
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).getValue().equals(formerSelectedValue)) {
                                seekBar.setProgress(i);
                                hasSelectedValue = true;
                                break;
                            }
                        }
                    }

                    // Runs whether or not an answer was found, so an unanswered scale shows the
                    // hidden or no-value thumb.
                    updateSelectedValueStatus();
                }
            });
        }

        addView(likertLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    // moves the seekbar to the given position and marks a value as selected
    private void setSelectedSeekBarValue(int position) {
        // Taps on the bar, labels and images all land here. The thumb drawable is replaced only on
        // the first selection, when it may still be hidden or showing the no-value look; later
        // calls only move the progress.
        this.seekBar.setProgress(position);

        if (!this.hasSelectedValue) {
            seekBar.setThumb(getContext().getResources().getDrawable(R.drawable.likert_thumb));
            this.hasSelectedValue = true;
            this.updateSelectedValueStatus();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Nothing to rebuild if the label rows were never created.
        if (this.labelsLayout == null || this.imagesLayout == null) {
            return;
        }

        // Old labels and images are removed first; otherwise each configuration change would stack
        // another set.
        this.labelsLayout.removeAllViews();
        this.imagesLayout.removeAllViews();

        // Posted so positions are worked out from the widths of the coming layout. The parent is
        // the vertical layout built in the constructor.
        this.labelsLayout.post(new Runnable() {
            @Override
            public void run() {
                addLabelsBelowSeekbar((LinearLayout) labelsLayout.getParent());
            }
        });
    }

    // clear data
    @Override
    public void clearAnswer() {
        // Progress 0 alone is not an answer. Clearing the flag is what makes getAnswer return null
        // and brings back the unselected thumb.
        this.seekBar.setProgress(0);
        this.hasSelectedValue = false;
        updateSelectedValueStatus();
    }

    /**
     * Empty body, so listeners passed here are not attached to this widget.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {

    }

    @Override
    public IAnswerData getAnswer() {
        if (!this.hasSelectedValue) {
            return null;
        }

        // The progress value is the choice index because the bar's max is the count minus one.
        SelectChoice selectedChoice = this.items.get(this.seekBar.getProgress());
        Selection selectedValue = new Selection(selectedChoice);
        return new SelectOneData(selectedValue);
    }

    @Override
    public void setFocus(Context context) {
        // Hide the soft keyboard if it's showing.
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    /**
     * Builds the label row and the image row from measured widths, so it must run after layout.
     * Two or three labels are pinned to the start, middle and end of the track; any other count
     * puts one centred label under every choice. If every label text is empty, the label row is
     * hidden.
     */
    private void addLabelsBelowSeekbar(LinearLayout likertLayout) {
        int sliderTrackWidth = this.seekBar.getWidth() - this.seekBar.getPaddingLeft() - this.seekBar.getPaddingRight();
        // Labels use 60 percent of the answer font size, truncated, so 20 becomes 12.
        int labelFontSize = (int)(0.6 * this.mAnswerFontsize);

        boolean allLabelsEmpty = true;

        if (this.numberOfLabels == 2 || this.numberOfLabels == 3) {
            // if there are only 2 or 3 labels, spread them evenly across the ticks

            int labelWidth = sliderTrackWidth / this.numberOfLabels;
            // With a 300 track and 3 labels each label is 100 wide. A seek bar 340 wide gives
            // 340/3/4 = 28 of padding on the inner side of each outer label.
            int labelPadding = this.seekBar.getWidth() / this.numberOfLabels / 4;

            int tickMarkGap = this.tickMarkWidth / 2;

            // first label
            TextView first = new TextView(getContext());
            first.setId(QuestionWidget.newUniqueId());
            first.setText(this.getChoiceItemText(this.prompt, 0));
            first.setPadding(0, 0, labelPadding, 0);
            first.setGravity(Gravity.LEFT);
            first.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelFontSize);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(labelWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Shifting left by half a tick width lines the label's left edge up with the left edge
            // of the first tick.
            params.leftMargin = this.seekBar.getPaddingLeft() - tickMarkGap;
            this.labelsLayout.addView(first, params);

            this.addChoiceImage(0, labelWidth, sliderTrackWidth, params.leftMargin, Gravity.LEFT, labelPadding, true);

            if (!this.isTextViewEmpty(first)) {
                allLabelsEmpty = false;
            }

            TextView middleLabel = null;

            // items.size() / 2 picks the middle choice, or the upper of the two middles for an
            // even count: both 5 and 4 choices give index 2.
            if (this.numberOfLabels == 3 && this.items.size() > 2) {
                middleLabel = new TextView(getContext());
                middleLabel.setId(QuestionWidget.newUniqueId());
                middleLabel.setText(this.getChoiceItemText(this.prompt, this.items.size() / 2));
                middleLabel.setGravity(Gravity.CENTER);
                middleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelFontSize);

                int middleLabelWidth = labelWidth - labelPadding;

                params = new RelativeLayout.LayoutParams(middleLabelWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Centres the label on the track. With padding 20, track 300 and a middle width of
                // 100 - 28 = 72, the margin is 20 + 114 = 134.
                params.leftMargin = this.seekBar.getPaddingLeft() + (sliderTrackWidth - middleLabelWidth) / 2;
                this.labelsLayout.addView(middleLabel, params);

                this.addChoiceImage(this.items.size() / 2, labelWidth, sliderTrackWidth, params.leftMargin, Gravity.CENTER, labelPadding, true);

                if (!this.isTextViewEmpty(middleLabel)) {
                    allLabelsEmpty = false;
                }
            }

            // last label
            TextView label = new TextView(getContext());
            label.setId(QuestionWidget.newUniqueId());
            label.setText(this.getChoiceItemText(this.prompt, this.items.size() - 1));
            label.setGravity(Gravity.RIGHT);
            label.setPadding(labelPadding, 0, 0, 0);
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelFontSize);

            params = new RelativeLayout.LayoutParams(labelWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Puts the label's right edge half a tick past the track end, matching the right edge
            // of the last tick. With padding 20, track 300, width 100 and a tick gap of 8, the
            // margin is 228.
            params.leftMargin = this.seekBar.getPaddingLeft() + sliderTrackWidth - labelWidth + tickMarkGap;
            this.labelsLayout.addView(label, params);

            this.addChoiceImage(this.items.size() - 1, labelWidth, sliderTrackWidth, params.leftMargin, Gravity.RIGHT, labelPadding, true);

            if (!this.isTextViewEmpty(label)) {
                allLabelsEmpty = false;
            }

            if (this.isPureLikertAppearance) {
                // only trigger choice if we have the proper likert styling
                // otherwise we risk triggering the wrong choice

                first.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setSelectedSeekBarValue(0);
                    }
                });

                if (middleLabel != null) {
                    middleLabel.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setSelectedSeekBarValue(items.size() / 2);
                        }
                    });
                }

                label.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setSelectedSeekBarValue(items.size() - 1);
                    }
                });
            }
        } else {
            this.numberOfLabels = this.items.size(); // pretend that numberOfLabels is the same as number of values

            int labelsTotalWidth = likertLayout.getWidth() - this.seekBar.getPaddingLeft() - this.seekBar.getPaddingRight() - likertLayout.getPaddingLeft() - likertLayout.getPaddingRight();
            // The space is cut into 2n equal gaps and each label takes two, so the labels sit edge
            // to edge. With 400 pixels and 5 choices the gap is 40, each label is 80, and the last
            // label starts 320 in. Because the field now equals the item count (at least 4 here),
            // later rebuilds take this branch again.
            int gapWidth = labelsTotalWidth / ((this.numberOfLabels - 1) * 2 + 2);
            int labelWidth = gapWidth * 2;

            int addAfterLast = labelsTotalWidth - labelWidth;

            // Indenting the bar by one gap on each side pulls its ends toward the centres of the
            // first and last labels.
            this.seekBarLayout.setPadding(gapWidth, 0, gapWidth, 0);

            for (int i = 0; i < this.items.size(); i++) {
                final int currentCount = i;

                TextView labelText = new TextView(this.getContext());
                labelText.setId(QuestionWidget.newUniqueId());
                labelText.setText(this.getChoiceItemText(this.prompt, i));
                labelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelFontSize);
                labelText.setPadding(4, 0, 4, 0);

                labelText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        setSelectedSeekBarValue(currentCount);
                    }
                });

                // Label i starts at paddingLeft plus 320 times i over max; with max 4 that is 0,
                // 80, 160, 240 and 320 pixels in. Every label in this branch selects its choice
                // when tapped, whatever the appearance.
                int leftMargin = this.seekBar.getPaddingLeft() + (addAfterLast * i / this.seekBar.getMax());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(labelWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = leftMargin;
                labelText.setGravity(Gravity.CENTER);
                this.labelsLayout.addView(labelText, params);

                // Images here keep their own width with side padding instead of being fitted to
                // the label.
                this.addChoiceImage(i, labelWidth, addAfterLast, params.leftMargin, Gravity.CENTER, 4, false);

                if (!this.isTextViewEmpty(labelText)) {
                    allLabelsEmpty = false;
                }
            }
        }

        // An all-empty label row is set to GONE so it takes no vertical space.
        if (allLabelsEmpty) {
            this.labelsLayout.setVisibility(View.GONE);
        } else {
            this.labelsLayout.setVisibility(View.VISIBLE);
        }
    }

    private String getChoiceItemText(FormEntryPrompt fep, int index) {
        String choiceText = fep.getSelectChoiceText(this.items.get(index));
        return choiceText;
    }

    /**
     * Picks the thumb look. Once a value is chosen, the normal thumb is shown. Before that, the
     * thumb is made fully transparent when ticks mark the positions, mutated first so the change
     * does not reach other drawables from the same resource. Otherwise the no-value thumb is
     * shown.
     */
    private void updateSelectedValueStatus() {
        if (this.hasSelectedValue) {
            this.seekBar.setThumb(this.getDefaultThumb());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !isContinuousLikeCase && this.items.size() > 2) {
            // a selectable value will be indicated to the user via the ticks on the slider
            // so hide the thumb until a value is selected
            this.seekBar.getThumb().mutate().setAlpha(0);
        } else {
            // no ticks to show the thumb to the user, so use special thumb to say "select a position"
            this.seekBar.setThumb(this.getNoSelectedValueThumb());
        }
    }

    private Drawable getDefaultThumb() {
        return ContextCompat.getDrawable(this.getContext(), R.drawable.likert_thumb);
    }

    private Drawable getNoSelectedValueThumb() {
        return ContextCompat.getDrawable(this.getContext(), R.drawable.likert_thumb_no_value);
    }

    /**
     * Adds one choice's image to the image row, lined up with its label. width is the label width,
     * availableSpace the span used for centring, and leftPadding the label's left margin. With
     * autofit the image is narrowed to the label width less padding and aligned by gravity;
     * without it, the image keeps its width and gets side padding. A missing or unreadable file
     * puts an error text in its place, and a bad reference adds nothing.
     */
    private void addChoiceImage(final int choiceIndex, int width, int availableSpace, int leftPadding, int gravity, int padding, boolean autofit) {
        String imageURI = null;

        // external choices carry their own image
        if (this.items.get(choiceIndex) instanceof ExternalSelectChoice) {
            imageURI = ((ExternalSelectChoice) this.items.get(choiceIndex)).getImage();
        } else {
            imageURI = this.prompt.getSpecialFormSelectChoiceText(this.items.get(choiceIndex), "image");
        }

        // The big image is looked up for every choice, external ones included.
        final String bigImageURI = this.prompt.getSpecialFormSelectChoiceText(this.items.get(choiceIndex), "big-image");

        // The same id goes to the image or to the error text that replaces it.
        final int imageId = QuestionWidget.newUniqueId();
        if (imageURI != null) {
            // Default placement at the label's left margin, kept for the error text and for images
            // without autofit.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
            params.leftMargin = leftPadding;
            String errorMsg = null;

            try {
                // Loading the media file
                String imageFilename =
                    Collect.getInstance().getFormController().getReferenceManager().DeriveReference(imageURI).getLocalURI();
                final File imageFile = new File(imageFilename);
                if (imageFile.exists()) {
                    // scale the image to the display size
                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();

                    // Scaled against the full display height and width.
                    Bitmap b = FileUtils.getBitmapScaledToDisplay(imageFile, display.getHeight(), display.getWidth());

                    if (b != null) {
                        ImageView imageView = new ImageView(getContext());
                        imageView.setId(imageId);
                        imageView.setImageBitmap(b);

                        int imageWidth = b.getWidth();

                        if (!autofit) {
                            imageView.setPadding(padding, 0, padding, 0);
                        } else {
                            // fit to width of label
                            imageWidth = Math.min(imageWidth, width - padding);

                            if (gravity == Gravity.LEFT) {
                                params = new RelativeLayout.LayoutParams(imageWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                params.leftMargin = leftPadding;
                            } else if (gravity == Gravity.CENTER) {
                                params = new RelativeLayout.LayoutParams(imageWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                // Centred on the span: with padding 20, space 300 and an image 72
                                // wide, the margin is 134.
                                params.leftMargin = this.seekBar.getPaddingLeft() + (availableSpace - imageWidth) / 2;
                            } else if (gravity == Gravity.RIGHT) {
                                params = new RelativeLayout.LayoutParams(imageWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                // Right edges match: a label at 228 that is 100 wide and an image
                                // 72 wide give a margin of 256.
                                params.leftMargin = leftPadding + width - imageWidth;
                            }
                        }

                        imageView.setAdjustViewBounds(true);

                        if (bigImageURI != null) {
                            imageView.setOnClickListener(new OnClickListener() {
                                // The big image path is resolved once, when the listener is built,
                                // not on each click.
                                String bigImageFilename = Collect.getInstance().getFormController().getReferenceManager().DeriveReference(bigImageURI).getLocalURI();
                                File bigImageFile = new File(bigImageFilename);

                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent("android.intent.action.VIEW");
                                    i.setDataAndType(Uri.fromFile(bigImageFile), "image/*");
                                    try {
                                        getContext().startActivity(i);
                                    } catch (ActivityNotFoundException e) {
                                        // Without an app that can view images, a short toast is
                                        // shown instead.
                                        ToastUtil.showToast(getContext(), getContext().getString(R.string.activity_not_found, "view image"), Toast.LENGTH_SHORT);
                                    }
                                }
                            });
                        }

                        // only trigger choice if we have the proper Likert styling
                        // otherwise we risk triggering the wrong choice
                        if (this.isPureLikertAppearance) {
                            // A view keeps one click listener, so in pure Likert mode a tap on the
                            // image selects the choice rather than opening the big image.
                            imageView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    setSelectedSeekBarValue(choiceIndex);
                                }
                            });
                        }

                        this.imagesLayout.addView(imageView, params);
                    } else {
                        errorMsg = getContext().getString(R.string.file_invalid, imageFile);
                    }

                } else {
                    errorMsg = getContext().getString(R.string.file_missing, imageFile);
                }

                // The error text takes the image's id and layout params, padded on the side that
                // faces the other labels.
                if (errorMsg != null) {
                    // An error has occured. Theoretically, the image file could
                    // have been deleted externally.
                    Log.e(TAG, errorMsg);
                    TextView imageDisplayedMessage = new TextView(getContext());
                    imageDisplayedMessage.setText(errorMsg);
                    imageDisplayedMessage.setGravity(gravity);
                    if (gravity == Gravity.CENTER) {
                        imageDisplayedMessage.setPadding(padding, 0, padding, 0);
                    } else if (gravity == Gravity.LEFT) {
                        imageDisplayedMessage.setPadding(0, 0, padding, 0);
                    } else if (gravity == Gravity.RIGHT) {
                        imageDisplayedMessage.setPadding(padding, 0, 0, 0);
                    }

                    imageDisplayedMessage.setId(imageId);
                    this.imagesLayout.addView(imageDisplayedMessage, params);
                }
            } catch (InvalidReferenceException e) {
                // An unresolvable reference is only logged, and nothing is added for this choice.
                Log.e(TAG, "image invalid reference exception");
                e.printStackTrace();
            }
        }
    }

    private boolean isTextViewEmpty(TextView textView) {
        // A null view, null text and zero-length text all count as empty.
        return textView == null || textView.getText() == null || textView.getText().toString().length() == 0;
    }
}
