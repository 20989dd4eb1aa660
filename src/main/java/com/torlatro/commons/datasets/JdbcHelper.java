package com.torlatro.commons.datasets;

import java.util.List;

/**
 * used to create the code for creating the dataset tables both traditional client datasets and new server datasets
 */
public interface JdbcHelper {
	/**
	 * Name used to register and look up the implementation.
	 */
	public static final String BEAN_NAME = "jdbcHelper";

	public String addColumnsSql(String tableName, List<String> columnsToAdd);

	/**
	 * In JdbcHelperImpl, isClientSafe true leaves out NOT NULL DEFAULT '', so the new columns are
	 * nullable.
	 */
	public String addColumnsSql(String tableName, List<String> columnsToAdd, boolean
			isClientSafe);
	
	public String createTableSql(String tableName, List<String> columnsToAdd);
	
	public String createTableSql(String tableName, List<String> columnsToAdd, boolean autoUpdate, boolean
			isClientSafe);
	
	public String getDateColumnName();

	/**
	 * The older name of the date column. getDateColumnName returns the current one.
	 */
	public String getDateColumnNamePre123();
	
	public String getKeyColumnName();
	
	/**
	 * Length used in every VARCHAR(n) the implementations emit.
	 */
	public int getMaxColumnLength();
	
	public String renameColumnsSql(String tableName, String oldColumnName, String newColumnName);

	/**
	 * 
	 * @param tableName
	 * @param columnName
	 * @return the SQL code for adding a unique index for the specified column
	 */
	public String uniqueIndexSql(String tableName, String columnName);

}
