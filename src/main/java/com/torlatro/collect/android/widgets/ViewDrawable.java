/*
 * Wraps a View as a Drawable. Each setBounds call measures and lays the view out to exactly those
 * bounds, and draw paints it shifted to the bounds' top-left corner. Alpha is forwarded to the
 * view, and color filters are ignored.
 */
package com.torlatro.collect.android.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ViewDrawable extends Drawable {
	private final View view;

	public ViewDrawable(View view) {
		this.view = view;
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);

		// measure and lay out the view to exactly fill the bounds
		int widthSpec = View.MeasureSpec.makeMeasureSpec(right - left,
				View.MeasureSpec.EXACTLY);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(bottom - top,
				View.MeasureSpec.EXACTLY);

		view.measure(widthSpec, heightSpec);
		view.layout(left, top, right, bottom);
	}

	@Override
	public void draw(Canvas canvas) {
		int saveCount = canvas.save();
		// The view paints from its own origin, so the canvas is shifted to the bounds, and
		// restoreToCount undoes the shift for the caller.
		canvas.translate(getBounds().left, getBounds().top);
		view.draw(canvas);
		canvas.restoreToCount(saveCount);
	}

	@Override
	public void setAlpha(int alpha) {
		// Maps 0 to 255 onto 0 to 1; for example, 128 gives about 0.5.
		view.setAlpha(alpha / 255.0f);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// Do nothing.
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}
}
