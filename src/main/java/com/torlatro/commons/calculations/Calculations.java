/*
 * Builds XLSForm expression strings from builder input. The arithmetic methods join ready-made
 * operand strings with an operator, and getOperand turns a widget's text into such an operand: a
 * variable reference from DataBindingUtils.asVariable, a raw number or a quoted string. Methods
 * that read widgets first run ValidationUtils assertions carrying CalculationMessages text, and
 * only then build the expression through DataBindingUtils. pullData and search share the csv-name
 * checks, and pullData uses processWithPosition to splice the repeat index into column names.
 * Every method is static and nothing is stored between calls.
 */
package com.torlatro.commons.calculations;

import static com.torlatro.commons.calculations.CalculationMessages.*;

import com.torlatro.commons.expressions.DataBindingUtils;
import com.torlatro.commons.expressions.UIWrapper;
import com.torlatro.commons.expressions.ValidationException;
import com.torlatro.commons.expressions.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Contains methods to return expressions to be pasted into XLSForm spreadsheets
 * to accomplish various calculations.
 */
public final class Calculations {

	/**
	 * Marker that processWithPosition replaces with the current repeat index.
	 */
	private static final String POSITION_SEPARATOR = "#";

	/**
	 * Operands are joined as given, with no parentheses, so nesting is left to the caller. For
	 * example "x" and "2" give "x + 2".
	 */
	public static String addition(String operand1, String operand2) {
		return operand1 + " + " + operand2;
	}

	/**
	 * The variable must be non-empty, and the selection must be an integer or blank and then lie
	 * within 1 to 100.
	 */
	public static String choiceMultipleLabel(UIWrapper<?> variable, UIWrapper<?> selection) throws ValidationException {

		ValidationUtils.assertHasAnyLength(variable, CALCULATION_EMPTY_FIELD);
		ValidationUtils.assertContainsIntegerOrNothing(selection, CALCULATION_INVALID_POSITION_MESSAGE);
		// Gets the parsed selection from the same call that checks the range. For a blank
		// selection, ValidationUtils decides what is returned, and that value is passed on
		// unchanged.
		Integer selectionNumber = ValidationUtils.assertIntegerIsLimited(selection, 1, 100, CALCULATION_INVALID_POSITION_MESSAGE);
		String variableName = DataBindingUtils.asVariable(variable.getText());

		return DataBindingUtils.choiceMultipleLabel(variableName, selectionNumber);

	}

	public static String choiceOneLabel(UIWrapper<?> variable) throws ValidationException {
		ValidationUtils.assertHasAnyLength(variable, CALCULATION_EMPTY_FIELD);
		return DataBindingUtils.choiceOneLabel(DataBindingUtils.asVariable(variable.getText()));
	}

	/**
	 * operand1 and operand2 are always kept, while operand3 and operand4 are dropped when empty.
	 * For example "a", "b", "", "d" gives the three-argument form with a, b and d. A null operand3
	 * or operand4 throws NullPointerException on length().
	 */
	public static String concatenate(String operand1, String operand2, String operand3, String operand4) {
		if ((operand3.length() > 0) && (operand4.length() > 0)) {
			return DataBindingUtils.concatenate(operand1, operand2, operand3, operand4);
		} else if ((operand3.length() > 0) && (operand4.length() == 0)) {
			return DataBindingUtils.concatenate(operand1, operand2, operand3);
		} else if ((operand3.length() == 0) && (operand4.length() > 0)) {
			return DataBindingUtils.concatenate(operand1, operand2, operand4);
		} else {
			return DataBindingUtils.concatenate(operand1, operand2);
		}
	}

	public static String count(UIWrapper<?> variable) throws ValidationException {
		ValidationUtils.assertHasAnyLength(variable, CALCULATION_EMPTY_FIELD);
		return DataBindingUtils.count(DataBindingUtils.asVariable(variable.getText()));
	}

	public static String countSelected(UIWrapper<?> variable) throws ValidationException {
		ValidationUtils.assertHasAnyLength(variable, CALCULATION_EMPTY_FIELD);
		return DataBindingUtils.countSelected(DataBindingUtils.asVariable(variable.getText()));
	}

	/**
	 * index() gives the position within the current repeat group. processWithPosition wraps the
	 * same call in string() before concatenating it.
	 */
	public static String currentPosition() {
		return "index()";
	}

	/**
	 * XPath spells division as div rather than /, so "6" and "3" give "6 div 3".
	 */
	public static String division(String operand1, String operand2) {
		return operand1 + " div " + operand2;
	}

	/**
	 * Returns the operand expression: a variable reference for a form field,
	 * otherwise the entered value (quoted unless it is expected to be numerical).
	 */

	public static String getOperand(boolean required, boolean expectNumerical, CalculationOperand selectedOperandType,
			UIWrapper<?> field, UIWrapper<?> text) throws ValidationException {

		// A complex value marks a form-field operand (MutableCalculationOperand gives it the value
		// FORM_FIELD). On this branch only the field widget is read and the text widget is
		// ignored.
		if (selectedOperandType.isComplexValue()) {

			if (required) {
				ValidationUtils.assertHasAnyLength(field, CALCULATION_EMPTY_FIELD);
			}

			// An optional empty field returns "", which the arithmetic methods then join as it
			// stands.
			if (field.getText().length() > 0) {
				return DataBindingUtils.asVariable(field.getText());
			} else {
				return "";
			}

		}

		else {

			if (required) {
				ValidationUtils.assertHasAnyLength(text, CALCULATION_EMPTY_VALUE);
			}

			// The numeric check also runs when the operand is not required, but its "OrNothing"
			// form lets an empty entry pass.
			if (expectNumerical) {
				ValidationUtils.assertContainsNumberOrNothing(text, CALCULATION_NOT_NUMBERS);
			}

			String value = text.getText();

			// Numbers are returned unquoted so they stay numeric in the expression. Other text is
			// quoted, and an empty entry stays "" rather than becoming a quoted empty string.
			if (expectNumerical) {
				return value;
			} else {
				if (value.length() > 0) {
					return DataBindingUtils.inQuotes(text.getText());
				} else {
					return "";
				}

			}

		}

	}

	/**
	 * Returns the first operand whose value equals the selected value, or null if
	 * there is none.
	 */
	public static CalculationOperand getSelectedOperand(String selectedValue, List<? extends CalculationOperand> sortedOperandList) {

		// A plain scan in list order, so when values repeat, the order of the list decides which
		// operand is returned.
		for (CalculationOperand operand : sortedOperandList) {

			if (operand.getValue().equals(selectedValue)) {
				return operand;
			}

		}

		return null;

	}

	/**
	 * Walks the map in its iteration order. For group g and {f=1} it gives "indexed-repeat(${g},
	 * ${f}, 1)". Index values are inserted unquoted and unchecked, and an empty map gives
	 * "indexed-repeat(${g})".
	 */
	public static String indexedRepeat(String groupId, Map<String, String> fieldsAndIndexes) {

		StringBuilder result = new StringBuilder("indexed-repeat(");
		result.append("${" + groupId + "}");

		for (String field : fieldsAndIndexes.keySet()) {
			result.append(", ${" + field + "}, ");
			result.append(fieldsAndIndexes.get(field));
		}

		result.append(")");

		return result.toString();

	}

	public static String multiplication(String operand1, String operand2) {
		return operand1 + " * " + operand2;
	}

	/**
	 * Inserts the current position into a text. If there is no # it returns the
	 * text in quotes. Otherwise it returns an expression where # is replaced by the
	 * current position.
	 */
	protected static String processWithPosition(String text) {

		// Text without # becomes a single quoted literal, so no concatenate call is produced.
		if (!text.contains(POSITION_SEPARATOR)) {
			return DataBindingUtils.inQuotes(text);
		}

		List<String> elements = new ArrayList<String>();

		String before;
		String after;

		// indexOf finds only the first #, so any later # stays inside the quoted text after it.
		int positionStartsAt = text.indexOf(POSITION_SEPARATOR);

		// Examples: "#size" gives the index followed by quoted "size"; "plot#" gives quoted "plot"
		// followed by the index; "plot#size" gives quoted "plot", the index and quoted "size". The
		// edge branches avoid adding an empty quoted piece.
		if (positionStartsAt == 0) {
			// first position
			elements.add("string(index())");
			after = text.substring(1);
			elements.add(DataBindingUtils.inQuotes(after));

		} else if (positionStartsAt == (text.length() - 1)) {
			// last position
			before = text.substring(0, text.length() - 1);
			elements.add(DataBindingUtils.inQuotes(before));
			elements.add("string(index())");

		} else {
			// near the middle somewhere
			before = text.substring(0, positionStartsAt);
			elements.add(DataBindingUtils.inQuotes(before));
			elements.add("string(index())");

			after = text.substring(positionStartsAt + 1, text.length());
			elements.add(DataBindingUtils.inQuotes(after));

		}

		// string(index()) turns the numeric position into text, so all the pieces can be joined by
		// concatenate.
		return DataBindingUtils.concatenate(elements.toArray(new String[elements.size()]));

	}

	/**
	 * The four widgets are checked in parameter order, so the first empty one is the one reported.
	 */
	public static String pullData(UIWrapper<?> csvFileName, UIWrapper<?> fieldToPull, UIWrapper<?> columnNameForRowLookup,
			UIWrapper<?> fieldForRowLookup) throws ValidationException {

		String messageTemplate = CALCULATION_EMPTY_TEXT;

		// For example this gives: Please fill in "Name of .csv file".
		String textWidgetMessage = messageTemplate.replace(CALCULATION_FIELD_PLACEHOLDER, "Name of .csv file");
		ValidationUtils.assertHasNoEmptyText(csvFileName, textWidgetMessage);
		// The file name comes from the value assertCsvName returns, not from the raw widget text.
		String csvFileNameString = ValidationUtils.assertCsvName(csvFileName, textWidgetMessage);

		textWidgetMessage = messageTemplate.replace(CALCULATION_FIELD_PLACEHOLDER, "Column name to pull");
		ValidationUtils.assertHasNoEmptyText(fieldToPull, textWidgetMessage);

		textWidgetMessage = messageTemplate.replace(CALCULATION_FIELD_PLACEHOLDER, "Column name for row lookup");
		ValidationUtils.assertHasNoEmptyText(columnNameForRowLookup, textWidgetMessage);

		textWidgetMessage = messageTemplate.replace(CALCULATION_FIELD_PLACEHOLDER, "Field to use for row lookup");
		ValidationUtils.assertHasNoEmptyText(fieldForRowLookup, textWidgetMessage);

		// The two column names go through processWithPosition, so # becomes the repeat index. The
		// lookup field becomes a variable reference. None of the four values are trimmed here.
		return "pulldata(" +
				DataBindingUtils.inQuotes(csvFileNameString) + ", " +
				processWithPosition(fieldToPull.getText()) + ", " +
				processWithPosition(columnNameForRowLookup.getText()) + ", " +
				DataBindingUtils.asVariable(fieldForRowLookup.getText()) + ")";

	}

	public static String randomOnce() {
		return "once(random())";
	}

	/**
	 * With allChoices the result is just search("file"), and the column, text and filter widgets
	 * are never read.
	 */
	public static String search(UIWrapper<?> csvFileName, boolean allChoices, UIWrapper<?> columnsToSearch, UIWrapper<?> searchText,
			String searchMethod, UIWrapper<?> columnToFilter, UIWrapper<?> filterText) throws ValidationException {

		String messageTemplate = CALCULATION_EMPTY_TEXT;

		String textWidgetMessage = messageTemplate.replace(CALCULATION_FIELD_PLACEHOLDER, "Name of .csv file");
		ValidationUtils.assertHasNoEmptyText(csvFileName, textWidgetMessage);
		String csvFileNameString = ValidationUtils.assertCsvName(csvFileName, textWidgetMessage);

		StringBuilder stringBuilder = new StringBuilder("search(");
		stringBuilder.append(DataBindingUtils.inQuotes(csvFileNameString));

		if (!allChoices) {

			ValidationUtils.assertHasNoEmptyText(columnsToSearch, CALCULATION_SEARCH_NO_SEARCH_COLUMNS);
			ValidationUtils.assertHasNoEmptyText(searchText, CALCULATION_SEARCH_NO_SEARCH_TEXT);

			// Trimmed, unlike in pullData, so surrounding spaces do not reach the expression.
			String columnsToSearchString = columnsToSearch.getText().trim();
			String searchTextString = searchText.getText().trim();

			stringBuilder.append(", ");
			stringBuilder.append(DataBindingUtils.inQuotes(searchMethod));
			stringBuilder.append(", ");
			stringBuilder.append(DataBindingUtils.inQuotes(columnsToSearchString));
			stringBuilder.append(", ");
			stringBuilder.append(DataBindingUtils.asVariable(searchTextString));

			String columnToFilterString = columnToFilter.getText().trim();
			String filterTextString = filterText.getText().trim();

			// The filter column and the filter text must be given together or not at all.
			// Whichever widget is blank is the one attached to the exception.
			if ((columnToFilterString.length() == 0) && (filterTextString.length() > 0)) {
				throw new ValidationException(CALCULATION_SEARCH_NO_FILTER_COLUMNS, columnToFilter.getWidget());
			} else if ((columnToFilterString.length() > 0) && (filterTextString.length() == 0)) {
				throw new ValidationException(CALCULATION_SEARCH_NO_FILTER_TEXT, filterText.getWidget());
			}

			// Both are filled in, so the quoted column and the filter field as a variable are
			// added as two more arguments.
			if (columnToFilterString.length() > 0) {
				stringBuilder.append(", ");
				stringBuilder.append(DataBindingUtils.inQuotes(columnToFilterString));
				stringBuilder.append(", ");
				stringBuilder.append(DataBindingUtils.asVariable(filterTextString));
			}

		}

		stringBuilder.append(")");

		return stringBuilder.toString();

	}

	public static String stringLength(UIWrapper<?> variable) throws ValidationException {
		ValidationUtils.assertHasAnyLength(variable, CALCULATION_EMPTY_FIELD);
		return DataBindingUtils.stringLength(DataBindingUtils.asVariable(variable.getText()));
	}

	public static String subtraction(String operand1, String operand2) {
		return operand1 + " - " + operand2;
	}

	public static String uuid() {
		return "uuid()";
	}

}
