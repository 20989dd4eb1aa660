/*
 * Holds the constants a client needs to reach the forms content provider: its authority, the MIME
 * types for a list of forms and for one form, and the content URI of the forms table.
 */
package org.raltalor.collect.android.provider;

import android.net.Uri;

import com.torlatro.collect.common.provider.BaseFormsProviderAPI;

/**
 * Convenience definitions for FormsProvider
 */
public final class FormsProviderAPI extends BaseFormsProviderAPI {
    public static final String AUTHORITY = "com.torlatro.collect.android.provider.odk.forms";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.scto.form";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.scto.form";

    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI =
        Uri.parse("content://" + AUTHORITY + "/" + "forms");

}
