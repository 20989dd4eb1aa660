/*
 * Holds the constants that clients use to reach the staged update order provider: its authority,
 * the MIME types for the whole table and for one order, and the base URI, to which a row id is
 * appended to address a single order.
 */
package com.torlatro.collect.provider;

import android.net.Uri;

import com.torlatro.collect.common.provider.BaseDatasetUpdateOrderProviderAPI;

/*
 * Contract for the provider that contains the staged dataset update orders (DUOs).
 */

public final class DatasetUpdateOrderProviderAPI extends BaseDatasetUpdateOrderProviderAPI {
	private DatasetUpdateOrderProviderAPI() {}
	
	public static final String AUTHORITY = "com.torlatro.collect.android.provider.odk.duos";
    
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.scto.duo";
    
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.scto.duo";

	public static final Uri CONTENT_URI = Uri.parse("content://"+ AUTHORITY
			+ "/duos");

}
