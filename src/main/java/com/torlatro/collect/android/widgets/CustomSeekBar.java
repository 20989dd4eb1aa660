/*
 * Provides a SeekBar that can only be built from code, since its sole constructor takes just a
 * Context; its setThumb simply calls the base method.
 */
package com.torlatro.collect.android.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.SeekBar;

public class CustomSeekBar extends SeekBar {

    public CustomSeekBar(Context context) {
        super(context);
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
    }

}
