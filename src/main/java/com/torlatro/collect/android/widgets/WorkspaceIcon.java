/*
 * A bold, centred text view with no padding or font padding, a white background and grey text,
 * sized as a 42 by 42 dp square with 32 dp text. Every constructor runs the same setup after the
 * superclass constructor.
 */
package com.torlatro.collect.android.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import com.torlatro.collect.android.R;

public class WorkspaceIcon extends AppCompatTextView {

	public WorkspaceIcon(Context context) {
		super(context);
		initialize();
	}

	public WorkspaceIcon(Context context, AttributeSet set) {
		super(context, set);
		initialize();
	}

	public WorkspaceIcon(Context context, AttributeSet set, int defaultStyle) {
		super(context, set, defaultStyle);
		initialize();
	}

	// Initializes the workspace icons
	private void initialize() {
		int padding = dipToPx(0);
		this.setPadding(padding, padding, padding, padding);
		this.setIncludeFontPadding(false);
		this.setLineSpacing(0, 0);
		this.setGravity(Gravity.CENTER);
		this.setBackgroundColor(getResources().getColor(R.color.white));
		this.setTextColor(getResources().getColor(R.color.scto_workspaceGrey));
		this.setTypeface(this.getTypeface(), Typeface.BOLD);
		// The size is given in pixels, converted from dp here, so it follows screen density but
		// not the user's font scale.
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, dipToPx(32));
		this.setLayoutParams(new ViewGroup.LayoutParams(dipToPx(42), dipToPx(42)));
	}

	public int dipToPx(int dip) {
		float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 42 dp at density 1.75 is 73.5,
		// which becomes 74.
		return (int) (dip * scale + 0.5f);
	}
}
