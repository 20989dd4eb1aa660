/*
 * Lists the four auto send/receive modes. Each constant overrides getStatusString to look up its
 * own status text in the Context's string resources, so callers get the label without a switch.
 */
package com.torlatro.collect.android.utils;

import android.content.Context;

import com.torlatro.collect.android.R;

public enum AutoSendReceiveSetting {
    VIA_WIFI {
        @Override
        public String getStatusString(Context context) {
            return context.getString(R.string.status_dialog_auto_wifi);
        }
    },
    VIA_DATA {
        @Override
        public String getStatusString(Context context) {
            return context.getString(R.string.status_dialog_auto_data);
        }
    },
    BOTH {
        @Override
        public String getStatusString(Context context) {
            return context.getString(R.string.status_dialog_auto_both);
        }
    },
    NONE {
        @Override
        public String getStatusString(Context context) {
            return context.getString(R.string.status_dialog_auto_none);
        }
    };

    /**
     * Every constant must implement this, so a new mode needs its own override and string
     * resource.
     */
    public abstract String getStatusString(Context context);
}
