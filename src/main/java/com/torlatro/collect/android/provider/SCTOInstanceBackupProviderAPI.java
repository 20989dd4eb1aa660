/*
 * Authority and base content uri (the instances table) of the instances backup provider.
 */
package com.torlatro.collect.android.provider;

import android.net.Uri;

public class SCTOInstanceBackupProviderAPI {

    public static final String AUTHORITY = "com.torlatro.collect.android.provider.odk.backup";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/instances");
}
