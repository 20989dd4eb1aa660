/*
 * Client variant: unquoted names, no collation clause and no date or key columns, so created
 * tables hold only the listed VARCHAR columns.
 */
package com.torlatro.commons.datasets;

public class JdbcHelperImplClientDatasets extends JdbcHelperImpl {
	
	public JdbcHelperImplClientDatasets() {
		super();
	}
	
	public JdbcHelperImplClientDatasets(int maxColumnLength) {
		super(maxColumnLength);
	}

	@Override
	protected boolean addExtraColumns() {
		return false;
	}

	@Override
	protected String getBackQuote() {
		return "";
	}

	@Override
	protected boolean useUnicode() {
		return false;
	}
}
