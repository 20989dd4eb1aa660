/*
 * Two icon choices, each supplying its own drawable from a Context: the app's launcher icon read
 * through the package manager, or the bundled hamburger drawable.
 */
package com.torlatro.collect.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.torlatro.collect.android.R;

public enum IconOverride {
    SCTO_LOGO {
        @Override
        public Drawable getDrawable(Context context) {
            Drawable logo = context.getApplicationInfo().loadIcon(context.getPackageManager());
            return logo;
        }
    },
    HAMBURGER {
        @Override public Drawable getDrawable(Context context) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_hamburger);
            return drawable;
        }
    };

    public abstract Drawable getDrawable(Context context);
}
