/*
 * Shows one CasesListElement as a row: an icon (or a checkbox in choice mode), primary text,
 * optional secondary text and an optional status line. The constructor inflates the layout, pads
 * it and records the primary text's original color. setCasesElement fills every part from the
 * element and its Type, and it can be called again with another element.
 */
package com.torlatro.collect.android.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlatro.collect.android.R;
import com.torlatro.collect.android.elements.CasesListElement;

import org.apache.commons.lang3.StringUtils;

public class CasesElementView extends LinearLayout {

  /**
   * Recorded before any element is bound, so that a type with no text color gets the layout's
   * color back instead of one left by an earlier element.
   */
  private final int defaultColor;

  private ImageView mIcon;
  private TextView mPrimaryTextView;
  private TextView mSecondaryTextView;
  private TextView mStatusText;
  private CheckBox mCheckbox;
  private boolean choiceMode = false;

  public CasesElementView(Context context) {
    super(context);

    View view = View.inflate(context, R.layout.cases_element_view, null);

    mIcon = view.findViewById(R.id.caseElementIcon);
    mPrimaryTextView = view.findViewById(R.id.primaryText);
    mSecondaryTextView = view.findViewById(R.id.secondaryText);
    mStatusText = view.findViewById(R.id.statusText);
    mCheckbox = view.findViewById(R.id.elementCheckbox);

    defaultColor = mPrimaryTextView.getTextColors().getDefaultColor();

    view.setPadding(dipToPx(8), dipToPx(4), dipToPx(8), dipToPx(4));

    addView(view);
  }

  public CasesElementView(Context context, boolean choiceMode) {
    this(context);
    this.choiceMode = choiceMode;
  }

  public void setCasesElement(CasesListElement element) {
    CasesListElement.Type elementType = element.getType();

    mIcon.setImageDrawable(elementType.getIcon(getContext()));
    // There is no branch that shows the icon again once choice mode hides it.
    if (choiceMode) {
      mIcon.setVisibility(View.GONE);
      mCheckbox.setVisibility(View.VISIBLE);
      mCheckbox.setChecked(element.getSelected());
    }
    setIndentationLevel(element.getIndentationLevel());
    mPrimaryTextView.setTypeface(null, elementType.getTypeface());
    // Float.parseFloat throws if the type's font size string is not a number.
    mPrimaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(elementType.getFontSize()));
    mPrimaryTextView.setText(element.getPrimaryText());

    Integer textColor = elementType.getTextColor();
    if (textColor != null) {
      mPrimaryTextView.setTextColor(textColor);
      mSecondaryTextView.setTextColor(textColor);
    } else {
      mPrimaryTextView.setTextColor(defaultColor);
      mSecondaryTextView.setTextColor(defaultColor);
    }

    mSecondaryTextView.setText(element.getSecondaryText());
    // Null, empty or whitespace-only secondary text hides the view.
    showSecondary(StringUtils.isNotBlank(element.getSecondaryText()));

    String statusText = element.getStatusText();
    if (StringUtils.isNotBlank(statusText)) {
      mStatusText.setText(statusText);
      mStatusText.setVisibility(View.VISIBLE);
    } else {
      mStatusText.setVisibility(View.GONE);
    }
  }

  protected void setIndentationLevel(int indentationLevel) {
    // Each indentation level adds 20 dip of left padding, so level 2 at density 1.5 is 40 dip, or
    // 60 px.
    mIcon.setPadding(dipToPx(indentationLevel * 20), 0, dipToPx(4), 0);
  }

  protected void showSecondary(boolean visible) {
    if (visible) {
      mSecondaryTextView.setVisibility(VISIBLE);
    } else {
      mSecondaryTextView.setVisibility(GONE);
    }
  }

  protected int dipToPx(int indentation_dip) {
    final float scale = this.getResources().getDisplayMetrics().density;
    // Adding 0.5 before truncating rounds to the nearest pixel, so 4 dip at density 2.625 gives
    // 10.5, which becomes 11.
    return (int) (indentation_dip * scale + 0.5f);
  }
}
