/*
 * Builds MySQL-style DDL statements as strings for dataset tables: create a table, add columns,
 * rename a column and add a unique index. Every data column becomes a VARCHAR of maxColumnLength.
 * Three abstract hooks let each subclass choose the quote placed around identifiers, whether a
 * utf8mb4 collation is added, and whether createTableSql appends the date and primary key columns.
 * The methods only return text and run nothing; the length is their only state.
 */
package com.torlatro.commons.datasets;

import com.torlatro.commons.utils.SharedUtils;

import java.util.List;
import java.util.UUID;

/**
 * used to create the code for creating the dataset tables both traditional client datasets and new server datasets
 */
public abstract class JdbcHelperImpl implements JdbcHelper {
	/**
	 * Used by the no-argument constructor, which gives VARCHAR(255) columns.
	 */
	private static final Integer DEFAULT_MAX_STRING_LENGTH = Integer.valueOf(255);

	/**
	 * These tokens carry their own spaces, which is why the output has spacing such as
	 * "VARCHAR(255 ) "; the database ignores the extra spaces.
	 */
	private static final String K_CLOSE_PAREN = " ) ";
	private static final String K_OPEN_PAREN = " ( ";
	private static final String K_CS = ", ";
	
	private static final String K_CREATE_TABLE = "CREATE TABLE ";

	/* columns that get added to all dataset records */
	/** milliseconds since epoch for a given record */
	private static final String DATE_COLUMN_NAME = "__data_created_millis";

	/** the older name for the date column */
	private static final String DATE_COLUMN_NAME_PRE_123 = "__data_created";

	/** auto-incrementing primary key for dataset column */
	private static final String PRIMARY_KEY_NAME = "__data_id";

	/** max length of the strings we'll generate */
	private int maxColumnLength = DEFAULT_MAX_STRING_LENGTH;

	public JdbcHelperImpl() {

	}

	/**
	 * The value is not checked and goes straight into every VARCHAR( ) this class emits.
	 */
	public JdbcHelperImpl(int maxColumnLength) {

		this.maxColumnLength = maxColumnLength;

	}

	/**
	 * Delegates with isClientSafe false, so the new columns are NOT NULL DEFAULT ''.
	 */
	@Override
	public String addColumnsSql(String tableName, List<String> columnsToAdd) {
		return addColumnsSql(tableName, columnsToAdd, false);
	}

	/**
	 * Builds an ALTER TABLE ... ADD statement. For example, the server subclass with table t and
	 * columns [a] gives "ALTER TABLE `t` ADD `a` VARCHAR(255 )  COLLATE utf8mb4_unicode_ci NOT
	 * NULL DEFAULT '' ".
	 */
	@Override
	public String addColumnsSql(String tableName, List<String> columnsToAdd, boolean isClientSafe) {

		boolean first_column = true;

		final StringBuilder buffer = new StringBuilder("ALTER TABLE ");
		buffer.append(getBackQuote());
		buffer.append(tableName);
		buffer.append(getBackQuote());
		buffer.append(" ADD ");

		// Parentheses wrap the list only for two or more columns. A single column is added bare,
		// and an empty list leaves a statement that ends in ADD with no column.
		boolean multiple = columnsToAdd.size()> 1;
		if (multiple) {

			buffer.append(K_OPEN_PAREN);
		}

		for (String column : columnsToAdd) {

			// The comma goes before every column but the first, so there is no trailing comma.
			if (!first_column) {

				buffer.append(K_CS);
			}

			buffer.append(getBackQuote());
			buffer.append(column);
			buffer.append(getBackQuote());
			buffer.append(" VARCHAR(");
			buffer.append(getMaxColumnLength());
			buffer.append(K_CLOSE_PAREN);

			if (useUnicode()) {
				buffer.append(" COLLATE utf8mb4_unicode_ci");
			}

			// Client-safe columns get no NOT NULL and no default, so they accept NULL.
			if (!isClientSafe) {

				buffer.append(" NOT NULL DEFAULT '' ");
			}

			first_column = false;
		}

		if (multiple) {
			buffer.append(K_CLOSE_PAREN);
		}

		return buffer.toString();
	}

	/**
	 * Hook: returning true makes createTableSql append the date column, the key column and the
	 * primary key.
	 */
	protected abstract boolean addExtraColumns();

	/**
	 * Defaults to an AUTO_INCREMENT key and NOT NULL DEFAULT '' data columns.
	 */
	@Override
	public String createTableSql(String tableName, List<String> columnsToAdd) {
		return createTableSql(tableName, columnsToAdd, true, false);
	}

	/**
	 * generates the "create table" statement for the requested table
	 * 
	 * @param tableName
	 * @param columnsToAdd
	 * @param autoUpdate
	 * @param isClientSafe
	 */
	@Override
	public String createTableSql(String tableName, List<String> columnsToAdd, boolean autoUpdate, boolean isClientSafe) {

		boolean first_column = true;

		final StringBuilder buffer = new StringBuilder(K_CREATE_TABLE);
		buffer.append(getBackQuote());
		buffer.append(tableName);
		buffer.append(getBackQuote());
		buffer.append(K_OPEN_PAREN);

		for (String column : columnsToAdd) {

			if (!first_column) {

				buffer.append(K_CS);
			}

			buffer.append(getBackQuote());
			buffer.append(column);
			buffer.append(getBackQuote());
			buffer.append(" VARCHAR(");
			buffer.append(getMaxColumnLength());
			buffer.append(K_CLOSE_PAREN);

			if (useUnicode()) {

				buffer.append(" COLLATE utf8mb4_unicode_ci");
			}

			if (!isClientSafe) {

				buffer.append(" NOT NULL DEFAULT '' ");
			}

			first_column = false;
		}

		// With the server hooks, columns [a] give "CREATE TABLE `t` ( `a` ...,
		// `__data_created_millis` BIGINT NOT NULL DEFAULT 0 , `__data_id` int(11) NOT NULL
		// AUTO_INCREMENT , PRIMARY KEY(`__data_id` ) ) ".
		if (addExtraColumns()) {

			// create date column
			buffer.append(K_CS);
			buffer.append(getBackQuote());
			buffer.append(getDateColumnName());
			buffer.append(getBackQuote());
			buffer.append(" BIGINT NOT NULL DEFAULT 0 ");

			//don't allow the create statement to add the __data_id column if it's already mapped to something else
			if (!columnsToAdd.contains(getKeyColumnName())) {

				buffer.append(K_CS);
				buffer.append(getBackQuote());
				buffer.append(getKeyColumnName());
				buffer.append(getBackQuote());
				// Without autoUpdate the key has no default, so every insert must supply __data_id
				// itself.
				buffer.append(autoUpdate ? " int(11) NOT NULL AUTO_INCREMENT " : " int(11) NOT NULL");
			}

			// The primary key is declared even when __data_id came in through columnsToAdd, where
			// it was defined as a VARCHAR data column.
			buffer.append(", PRIMARY KEY(");
			buffer.append(getBackQuote());
			buffer.append(getKeyColumnName());
			buffer.append(getBackQuote());
			buffer.append(" ) ");
		}

		buffer.append(K_CLOSE_PAREN);

		return buffer.toString();
	}

	/**
	 * Hook: the text placed on both sides of each table and column name.
	 */
	protected abstract String getBackQuote();

	@Override
	public String getDateColumnName() {
		return DATE_COLUMN_NAME;
	}

	@Override
	public String getDateColumnNamePre123() {
		return DATE_COLUMN_NAME_PRE_123;
	}

	@Override
	public String getKeyColumnName() {
		return PRIMARY_KEY_NAME;
	}

	@Override
	public int getMaxColumnLength() {
		return maxColumnLength;
	}

	/**
	 * CHANGE needs the full column definition, so this restates the VARCHAR and always adds NOT
	 * NULL DEFAULT '', with no isClientSafe choice. For example, renaming a to b on server table t
	 * gives "ALTER TABLE `t` CHANGE `a` `b` VARCHAR(255 )  COLLATE utf8mb4_unicode_ci NOT NULL
	 * DEFAULT '' ".
	 */
	@Override
	public String renameColumnsSql(String tableName, String oldColumnName, String newColumnName) {

		final StringBuilder buffer = new StringBuilder("ALTER TABLE ");
		buffer.append(getBackQuote());
		buffer.append(tableName);
		buffer.append(getBackQuote());
		buffer.append(" CHANGE ");
		buffer.append(getBackQuote());
		buffer.append(oldColumnName);
		buffer.append(getBackQuote());
		buffer.append(" ");
		buffer.append(getBackQuote());
		buffer.append(newColumnName);
		buffer.append(getBackQuote());
		buffer.append(" VARCHAR(");
		buffer.append(getMaxColumnLength());
		buffer.append(K_CLOSE_PAREN);

		if (useUnicode()) {
			buffer.append(" COLLATE utf8mb4_unicode_ci");
		}

		buffer.append(" NOT NULL DEFAULT '' ");

		return buffer.toString();
	}

	/**
	 * 
	 * @param tableName
	 * @param columnName
	 * @return the SQL code for adding a unique index for the specified column
	 */
	@Override
	public String uniqueIndexSql(String tableName, String columnName) {

		// The index name comes from a fresh random UUID, not from the table or column, so calling
		// this twice for the same column asks for a second index under another name.
		String indexName = "IDX_" + SharedUtils.MD5(UUID.randomUUID().toString());

		// Only the table name is wrapped in getBackQuote(); a caller that needs the column name
		// quoted must quote it itself.
		return "CREATE UNIQUE INDEX " + indexName + " ON " + getBackQuote() + tableName + getBackQuote() + "("
				+ columnName + ")";

	}

	/**
	 * Hook: returning true appends COLLATE utf8mb4_unicode_ci to each column definition.
	 */
	protected abstract boolean useUnicode();

}
