/*
 * Draws a count as centered text near the top-right of its bounds and is used as a menu badge
 * icon. The constructor fixes the paint's color, a 36 px text size and center alignment. Each draw
 * call measures the text again and shows "99+" when the count string is longer than two
 * characters.
 */
package com.torlatro.collect.android.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class BadgeDrawable extends Drawable {
    private String mCount;
    private float mTextSize;
    private Paint mTextPaint;
    private Rect mTxtRect = new Rect();

    public BadgeDrawable(String count, int color) {
        this.mCount = count;

        mTextSize = 36f;
        mTextPaint = new Paint();
        mTextPaint.setColor(color);
        mTextPaint.setTypeface(Typeface.DEFAULT);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float width = bounds.right - bounds.left;
        float height = bounds.bottom - bounds.top;
        // The radius is half the larger side, and the text center sits one radius plus one pixel
        // in from the right edge; e.g. a 96x64 box gives radius 48, centerX 47 and centerY 48.
        float radius = Math.max(width, height) / 2;
        float centerX = (width - radius - 1);
        float centerY = radius + 0;

        mTextPaint.getTextBounds(mCount, 0, mCount.length(), mTxtRect);

        // drawText takes a baseline, so half the measured text height is added to the center Y to
        // place the glyphs roughly centered vertically.
        final float baseline = centerY + (mTxtRect.bottom - mTxtRect.top)/2f;

        // The check is on string length, not numeric value: "100" and "abc" both draw as "99+",
        // while "" draws nothing.
        if (mCount.length() > 2) {
            canvas.drawText("99+", centerX, baseline, mTextPaint);
        } else {
            canvas.drawText(mCount, centerX, baseline, mTextPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }
}
