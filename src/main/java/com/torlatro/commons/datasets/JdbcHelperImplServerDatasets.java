/*
 * Server variant: backtick-quoted names, utf8mb4_unicode_ci collation, and added
 * __data_created_millis and __data_id columns.
 */
package com.torlatro.commons.datasets;

public class JdbcHelperImplServerDatasets extends JdbcHelperImpl {
	
	private static final String K_BQ = "`";

	@Override
	protected boolean addExtraColumns() {
		return true;
	}

	@Override
	protected String getBackQuote() {
		return K_BQ;
	}

	@Override
	protected boolean useUnicode() {
		return true;
	}

}
