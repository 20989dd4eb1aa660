package org.raltalor.collect.android.provider;

import android.net.Uri;

import com.torlatro.collect.common.provider.BaseColumns;

/**
 * Contract of the instances provider (InstanceProvider). The status column holds "incomplete",
 * "complete", "submitted" or "submissionFailed".
 */
public final class InstanceProviderAPI {

    public static final String AUTHORITY = "com.torlatro.collect.android.provider.odk.instances";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/instances");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.scto.instance";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.scto.instance";

    private InstanceProviderAPI() {
    }

    public static final class InstanceColumns implements BaseColumns {

        private InstanceColumns() {
        }

        public static final String DISPLAY_NAME = "displayName";
        public static final String DISPLAY_SUBTEXT = "displaySubtext";
        public static final String JR_FORM_ID = "jrFormId";
        public static final String JR_VERSION = "jrVersion";
        public static final String STATUS = "status";
    }
}
