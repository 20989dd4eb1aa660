/*
 * Derives SQL-safe column and index names from arbitrary field names, and checks string arrays or
 * collections for usable data. columnName builds on oldColumnName, which builds on toSafeSQLName.
 * The length limit that columnName checks is a static value shared by every caller and changed
 * through setMaxColumnNameLength.
 */
package com.torlatro.commons.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DBUtils
	{
	public static final String MYSQL_CONNECTION_STRING_FORMAT =
		"jdbc:mysql://%s/%s?useUnicode=true&characterEncoding=utf-8";

	private static final int SQLITE_MAX_COLUMN_NAME_LENGTH = 1000;

	private static int maxColumnNameLength = SQLITE_MAX_COLUMN_NAME_LENGTH;

	/**
	 * Dots and dashes get distinct markers before sanitising, so "Age.Years" becomes
	 * "c_age_d_o_t_years" and stays apart from "Age_Years" ("c_age_years"). If the result exceeds
	 * the limit, it falls back to the plain form "c_age_years".
	 */
	public static String columnName(String name)
		{
		String columnName = name.trim().toLowerCase().replace(".", "_d_o_t_").replace("-", "_d_a_s_h_");

		columnName = oldColumnName(columnName);

		if (columnName.length() > maxColumnNameLength)
			{
			columnName = oldColumnName(name);
			}

		return columnName;
		}

	public static String columnName(String name, Map<String, String> cache)
		{
		String columnName = cache.get(name);

		if (columnName == null)
			{
			columnName = columnName(name);
			cache.put(name, columnName);
			}

		return columnName;
		}

	public static boolean containsAnyData(Collection<String> values)
		{
		if (values == null || values.size() == 0)
			{
			return false;
			}

		for (String str : values)
			{
			if (str != null && str.trim().length() > 0)
				{
				return true;
				}
			}

		return false;
		}

	public static boolean containsAnyData(String[] values)
		{
		if (values == null)
			{
			return false;
			}

		return containsAnyData(Arrays.asList(values));
		}

	/**
	 * Pads with "" up to numCells and drops entries past it, also replacing nulls with "".
	 */
	public static String[] fillUpNullValues(String[] values, int numCells)
		{
		String[] newValues = new String[numCells];

		for (int i = 0; i < numCells; ++i)
			{
			if (i < values.length)
				{
				newValues[i] = (values[i] == null) ? "" : values[i];
				}
			else
				{
				newValues[i] = "";
				}
			}

		return newValues;
		}

	/**
	 * Returns the first two non-blank names that map to the same columnName, earlier first; for
	 * example "a b" and "a_b" both give "c_a_b". Returns null when there is no clash or no array.
	 */
	public static List<String> findMatchingColumnsAfterSafeningNames(String[] columns)
		{
		if (columns == null)
			{
			return null;
			}

		Map<String, String> map = new HashMap<String, String>();

		for (String col : columns)
			{
			if (col.trim().length() > 0)
				{
				String safeCol = columnName(col);

				if (map.containsKey(safeCol))
					{
					return Arrays.asList(new String[] { map.get(safeCol), col });
					}

				map.put(safeCol, col);
				}
			}

		return null;
		}

	public static String indexName(String name)
		{
		return toSafeSQLName(name) + "_idx";
		}

	public static String oldColumnName(String name)
		{
		return "c_" + toSafeSQLName(name);
		}

	public static void setMaxColumnNameLength(int value)
		{
		DBUtils.maxColumnNameLength = value;
		}

	public static String toSafeSQLName(String name)
		{
		return name.trim().replaceAll("[^A-Za-z0-9_]", "_").toLowerCase();
		}

	}
