/*
 * Holds the constants that clients use to reach the dataset metadata provider: its authority, the
 * MIME type for its single table-wide URI, and the content URI built from them.
 */
package com.torlatro.collect.provider;

import android.net.Uri;

import com.torlatro.collect.common.provider.BaseDatasetMetadataProviderAPI;

/*
 * Contract for the provider that contains information about datasets.
 */

public final class DatasetMetadataProviderAPI extends BaseDatasetMetadataProviderAPI {
	private DatasetMetadataProviderAPI() {}

	public static final String AUTHORITY = "com.torlatro.collect.android.provider.odk.datasetMetadata";

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.scto.datasetMetadata";
    
	public static final Uri CONTENT_URI = Uri.parse("content://"+ AUTHORITY
			+ "/datasetMetadata");
}
