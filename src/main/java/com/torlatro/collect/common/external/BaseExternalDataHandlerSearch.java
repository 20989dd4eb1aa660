package com.torlatro.collect.common.external;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.torlatro.commons.utils.DBUtils;
import com.torlatro.elrovex.external.ExternalDataException;
import com.torlatro.elrovex.external.ExternalDataManager;
import com.torlatro.elrovex.external.ExternalSelectChoice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.xpath.expr.XPathFuncExpr;

/**
 * ExternalDataManager handler to handle "search(...)" method calls in XForm logic expressions.
 * It returns rows of the external data as select choices.
 */
public class BaseExternalDataHandlerSearch extends ExternalDataHandlerBase {

   public static final String HANDLER_NAME = "search";

   protected final String displayColumns;
   protected final String valueColumn;
   protected final String imageColumn;
   /**
    * When true, arguments after the dataset id are ignored, so neither search nor filter is
    * applied.
    */
   protected final boolean filterOverride;

   public BaseExternalDataHandlerSearch(ExternalDataManager<BaseExternalSQLiteOpenHelper> externalDataManager, String displayColumns, String valueColumn, String imageColumn) {
      this(externalDataManager, displayColumns, valueColumn, imageColumn, false);
   }

   public BaseExternalDataHandlerSearch(ExternalDataManager<BaseExternalSQLiteOpenHelper> externalDataManager, String displayColumns, String valueColumn, String imageColumn, boolean filterOverride) {
      super(externalDataManager);
      this.displayColumns = displayColumns;
      this.valueColumn = valueColumn;
      this.imageColumn = imageColumn;
      this.filterOverride = filterOverride;
   }

   @Override
   public String getName() {
      return HANDLER_NAME;
   }

   @Override
   public List<Class[]> getPrototypes() {
      return Collections.emptyList();
   }

   @Override
   public boolean rawArgs() { return true; }

   /**
    * Checks the arguments and returns a list of search results
    */
   @Override
   @SneakyThrows
   public Object eval(Object[] args, EvaluationContext ec) {
      // Accepted forms: (dataset), (dataset, type, columns, value), and the 4-argument form plus
      // filter column and filter value.
      if (args != null && (args.length == 1 || args.length == 4 || args.length == 6)) {
         String datasetID = XPathFuncExpr.toString(args[0]);

         // A blank dataset id yields no choices instead of an error.
         if (StringUtils.isBlank(datasetID)) {
            return new ExternalChoicesResult(Collections.<SelectChoice>emptyList(), false);
         }

         String typeString = null;
         String searchColumnListString = null;
         String searchValue = null;

         if (args.length >= 4 && !filterOverride) {
            typeString = XPathFuncExpr.toString(args[1]);
            searchColumnListString = XPathFuncExpr.toString(args[2]);
            searchValue = XPathFuncExpr.toString(args[3]);
         }

         // CONTAINS is passed as the fallback keyword, which is what the 1-argument form gets.
         ExternalDataSearchType searchType = ExternalDataSearchType.getByKeyword(typeString, ExternalDataSearchType.CONTAINS);

         List<String> column_list = null;
         boolean doSearch = false;

         // A blank column list disables the LIKE search even when 4 or 6 arguments are given.
         if (searchColumnListString != null && searchColumnListString.trim().length() > 0) {
            column_list = BaseExternalDataUtil.createListOfColumns(searchColumnListString);
            doSearch = true;
         }

         boolean useFilter = false;
         String filterValue = null;
         String filterColumn = null;

         if (args.length == 6 && !filterOverride) {
            filterColumn = XPathFuncExpr.toString(args[4]);
            filterValue = XPathFuncExpr.toString(args[5]);
            useFilter = true;
         }

         // normalizes datasetID string
         datasetID = normalize(datasetID);

         Cursor cursor = null;

         try {
            // Open the SQLite DB for the external data file of datasetID
            SQLiteDatabase sqlReader = ((BaseExternalSQLiteOpenHelper) getExternalDataManager().getDatabase(datasetID, true)).getReadableDatabase();

            String valueColumnName = DBUtils.columnName(getValueColumn());
            String imageColumnName = null;

            if (getImageColumn() != null) {
               imageColumnName = DBUtils.columnName(getImageColumn());
            }

            LinkedHashMap<String, String> map = BaseExternalDataUtil.createMapWithDisplayingColumns(getDisplayColumns());

            // Projection order is value column, optional image column, then display columns in map
            // insertion order.
            List<String> columns = new ArrayList<>();
            columns.add(valueColumnName);

            if (imageColumnName != null) {
               columns.add(imageColumnName);
            }

            columns.addAll(map.keySet());
            String[] projection = columns.toArray(new String[columns.size()]);

            String selection = null;
            String[] selectionArgs = null;

            if (doSearch && useFilter) {
               // For columns [a, b] and filter column f: "( a LIKE ?  OR b LIKE ?  ) AND f=? ".
               // The LIKE arguments come first and filterValue last, matching placeholder order.
               selection = "( " + createLikeExpression(column_list) + " ) AND " + DBUtils.columnName(filterColumn) + "=? ";
               String[] searchSelectionArgs = searchType.constructLikeArguments(searchValue, column_list.size());
               selectionArgs = ArrayUtils.addAll(searchSelectionArgs, filterValue);
            } else if (doSearch) {
               selection = createLikeExpression(column_list);
               selectionArgs = searchType.constructLikeArguments(searchValue, column_list.size());
            } else if (useFilter) {
               selection = DBUtils.columnName(filterColumn) + "=? ";
               selectionArgs = new String[] {filterValue};
            }

            try {
               // Datasets without a c_sortby column make this query fail; any exception triggers
               // the unsorted retry.
               cursor = sqlReader.query("externalData", projection, selection, selectionArgs, null, null, "c_sortby");
            } catch (Exception eIgn) {
               // Retry without sorting by the "c_sortby" column
               cursor = sqlReader.query("externalData", projection, selection, selectionArgs, null, null, null);
            }

            return createDynamicSelectChoices(cursor, valueColumnName, map, imageColumnName);
         } catch (RuntimeException e) {
            // A "no such column" error is rewritten to name the column as written in the form,
            // looking in search columns, then filter, value and display columns. If no match is
            // found, the original exception is rethrown.
            if (SQLiteException.class.isAssignableFrom(e.getClass())) {
               String errorMsg = e.getMessage();
               if (errorMsg != null && errorMsg.trim().toLowerCase().startsWith("no such column")) {
                  String missingColumn = BaseExternalDataUtil.extractColumnFromSQLiteException(errorMsg);

                  String originalName = null;
                  if (missingColumn != null) {
                     originalName = BaseExternalDataUtil.discoverOriginalColumnName(missingColumn, searchColumnListString);

                     if (originalName == null) {
                        originalName = BaseExternalDataUtil.discoverOriginalColumnName(missingColumn, filterColumn);
                     }

                     if (originalName == null) {
                        originalName = BaseExternalDataUtil.discoverOriginalColumnName(missingColumn, getValueColumn());
                     }

                     if (originalName == null) {
                        originalName = BaseExternalDataUtil.discoverOriginalColumnName(missingColumn, getDisplayColumns());
                     }

                     if (originalName != null) {
                        throw new RuntimeException(BaseExternalDataUtil.createMissingColumnErrorMessage(datasetID, originalName, this), e);
                     }
                  }
               }
            }

            throw e;
         } finally {
            // The cursor is closed only here, so createDynamicSelectChoices must not keep it past
            // its return.
            if (cursor != null) { cursor.close(); }
         }
      } else {
         throw new ExternalDataException(
                 "Syntax error in search() function: The function needs 1, 4 or 6 arguments.");
      }
   }

    /**
     * Takes a cursor of the query generated sorted select options and returns an object of the
     * applicable choices ready for the user to click
     * @param cursor The temporary table with the options
     * @param valueColumnName The header ID for the options column
     * @param map A map of the columns to be traversed
     * @param imageColumnName The header ID for the image presented alongside the label
     * @return The object of applicable choices ready for the user to click
     */
    protected ExternalChoicesResult createDynamicSelectChoices(Cursor cursor, String valueColumnName, LinkedHashMap<String, String> map, String imageColumnName) {
      List<SelectChoice> choiceList = new ArrayList<>();
      boolean hasEmptyChoice = false;
      int autoIndex = 0;

      if (cursor.getCount() > 0) {
         cursor.moveToPosition(-1);
         Set<String> choiceNames = new HashSet<>();
         while (cursor.moveToNext()) {
            String valueStr = cursor.getString(cursor.getColumnIndex(valueColumnName));

            // Blank values never become choices; they only set the hasEmptyChoice flag.
            if (StringUtils.isBlank(valueStr)) {
               hasEmptyChoice = true;
               continue;
            }

            // For repeated values, the first row wins; later duplicates are skipped and do not
            // advance the index.
            if (!choiceNames.contains(valueStr)) {
               String label = buildLabel(cursor, map);

               ExternalSelectChoice choice;

               // With a blank label the value doubles as the label.
               if (label.trim().length() == 0) {
                  choice = new ExternalSelectChoice(valueStr, valueStr);
               } else {
                  choice = new ExternalSelectChoice(label, valueStr);
               }

               // Indexes run 0, 1, 2... over added choices only, skipping blank and duplicate
               // rows.
               choice.setIndex(autoIndex);

               if (imageColumnName != null && imageColumnName.trim().length() > 0) {
                  String imageUrl = cursor.getString(cursor.getColumnIndex(imageColumnName));

                  if (imageUrl != null && imageUrl.trim().length() > 0) {
                     String mediaUrl = "jr://images/" + imageUrl;
                     choice.setImage(mediaUrl);
                  }
               }

               choiceList.add(choice);
               autoIndex += 1;
               choiceNames.add(valueStr); // Keep track of choice values to not add duplicates
            }
         }
      }

      return new ExternalChoicesResult(choiceList, hasEmptyChoice);
   }

   /**
    * Takes a list of columns and creates a string of OR'd LIKE MATCH arguments for the same
    * @param column_list A list of the query columns to create the LIKE MATCH arguments
    * @return Returns the string of OR'd "LIKE MATCH" arguments for the same
    */
   protected String createLikeExpression(List<String> column_list) {
      // For ["a", "b"] this yields "a LIKE ?  OR b LIKE ? ", one placeholder per column; an empty
      // list yields "".
      StringBuilder selection = new StringBuilder();

      for (String col : column_list) {
         if (selection.length() > 0) {
            selection.append(" OR ");
         }

         selection.append(col);
         selection.append(" LIKE ? ");
      }

      return selection.toString();
   }

   /**
    * Takes a rows list entry and a column list of "displaying columns" to build a label consisting
    * of those column values
    * @param cursor The current row pointer in the query results
    * @param map The list of columns to be traversed
    * @return The string label consisting of those column values
    */
   protected String buildLabel(Cursor cursor, LinkedHashMap<String, String> map) {
      StringBuilder label = new StringBuilder();
      int i = 0;
      for (Map.Entry<String, String> entry : map.entrySet()) {
         String columnName = entry.getKey();
         String headerName = entry.getValue();
         String columnValue = cursor.getString(cursor.getColumnIndex(columnName));

         // The first display column is the bare value; later ones follow as " (Header: value)".
         // For example: "Ann (Age: 30)".
         if (i == 0) {
            label.append(columnValue);
         } else {
            if (i > 0) {
               label.append(" ");
            }

            label.append("(");
            label.append(headerName);
            label.append(": ");
            label.append(columnValue);
            label.append(")");
         }

         i++;
      }

      return label.toString();
   }

   /**
    * Gets the list of columns to be used in creating the "displaying columns" label for the options selection
    * @return The display columns list
    */
   public String getDisplayColumns() {
      return displayColumns;
   }

   /**
    * Gets the image column that is presented alongside the display columns
    * @return The string image column to read the image from
    */
   public String getImageColumn() {
      return imageColumn;
   }

   /**
    * Gets the column that matches the value attribute for the fieldset element
    * @return The value column
    */
   public String getValueColumn() {
      return valueColumn;
   }

   @Override
   public boolean realTime() { return false; }
}
