package org.raltalor.collect.android.database;

import com.torlatro.collect.common.database.BaseItemsetDbAdapter;

import org.raltalor.collect.android.application.Collect;

/**
 * Adapter for the external choices itemsets database, stored under the metadata path.
 */
public class ItemsetDbAdapter extends BaseItemsetDbAdapter {

	/**
	 * The itemsets database path is read once, when this adapter is constructed.
	 */
	public ItemsetDbAdapter() {
		super(Collect.getMetaDataPath());
	}

}
