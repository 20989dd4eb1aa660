/*
 * Holds the user-facing text for the calculation builder as public string constants: popup titles,
 * calculation-type labels, operand labels, hints and validation messages. Calculations imports
 * them statically and uses them as the message of ValidationUtils assertions and of
 * ValidationException. It builds field-specific messages by replacing
 * CALCULATION_FIELD_PLACEHOLDER inside CALCULATION_EMPTY_TEXT. The class has no methods, and the
 * order of the constants has no effect.
 */
package com.torlatro.commons.calculations;

/**
 * Contains messages for use in the calculation builder.
 */
public final class CalculationMessages {

	/**
	 * Operand labels come in pairs for each operation: the _FIELD form asks for a form field and
	 * the _VALUE form for a typed number. Division and multiplication share the same
	 * second-operand wording.
	 */
	public static final String CALCULATION_ADDITION_FIRST_OPERAND_LABEL_FIELD = "Add this field:";
	public static final String CALCULATION_ADDITION_FIRST_OPERAND_LABEL_VALUE = "Add this number:";
	public static final String CALCULATION_ADDITION_SECOND_OPERAND_LABEL_FIELD = "To this field:";
	public static final String CALCULATION_ADDITION_SECOND_OPERAND_LABEL_VALUE = "To this number:";
	public static final String CALCULATION_BUILDER_LIST_LABEL = "Calculation type:";
	public static final String CALCULATION_BUILDER_POPUP_TITLE = "CALCULATION BUILDER";
	public static final String CALCULATION_BUILDER_SUBTITLE = "Please choose the calculation type below.";
	public static final String CALCULATION_DIVISION_FIRST_OPERAND_LABEL_FIELD = "Divide this field:";
	public static final String CALCULATION_DIVISION_FIRST_OPERAND_LABEL_VALUE = "Divide this number:";
	public static final String CALCULATION_DIVISION_SECOND_OPERAND_LABEL_FIELD = "By this field:";
	public static final String CALCULATION_DIVISION_SECOND_OPERAND_LABEL_VALUE = "By this number:";
	/**
	 * Calculations shows this when a required field picker is empty, and shows
	 * CALCULATION_EMPTY_VALUE when a required typed operand is empty (see getOperand).
	 */
	public static final String CALCULATION_EMPTY_FIELD = "Please select a field.";
	/**
	 * Template used by pullData and search: the ${FIELD} token is replaced with a widget name. For
	 * example "Name of .csv file" gives: Please fill in "Name of .csv file".
	 */
	public static final String CALCULATION_EMPTY_TEXT = "Please fill in \"${FIELD}\".";
	public static final String CALCULATION_EMPTY_VALUE = "Please enter a value.";
	/**
	 * Must match the token inside CALCULATION_EMPTY_TEXT character for character, because
	 * String.replace matches literally. If the two differ, the messages show the raw token instead
	 * of the field name.
	 */
	public static final String CALCULATION_FIELD_PLACEHOLDER = "${FIELD}";
	/**
	 * Prompt labels for the indexed-repeat type. The second group is marked optional by its
	 * wording.
	 */
	public static final String CALCULATION_INDEXED_REPEAT_REPEATED_FIELD = "Repeated field:";
	public static final String CALCULATION_INDEXED_REPEAT_WITHIN_THIS_GROUP = "Within this group:";
	public static final String CALCULATION_INDEXED_REPEAT_WITHIN_THIS_GROUP_IF_ANY = "And within this group (if any):";
	/**
	 * choiceMultipleLabel shows this both when the selection is not an integer and when it lies
	 * outside 1 to 100. The text states the same bounds as that assertIntegerIsLimited call, so
	 * the two must change together.
	 */
	public static final String CALCULATION_INVALID_POSITION_MESSAGE = "Please enter an integer number from 1 to 100 for the selection number.";
	/**
	 * Type labels follow a "Category - Name" pattern such as "Math - Addition".
	 * CALCULATION_LABEL_NONE is the placeholder entry and names no type.
	 */
	public static final String CALCULATION_LABEL_ADDITION = "Math - Addition";
	public static final String CALCULATION_LABEL_COUNT_ITEMS_REPEAT_GROUP = "Repeat groups - Count of items in a repeat group";
	public static final String CALCULATION_LABEL_COUNT_ITEMS_SELECT_FIELD = "Multiple-choice fields - Count of items selected in a select_multiple field";
	public static final String CALCULATION_LABEL_CURRENT_POSITION_REPEAT_GROUP = "Repeat groups - Current position within repeat group";
	public static final String CALCULATION_LABEL_DIVISION = "Math - Division";
	public static final String CALCULATION_LABEL_FOR_SELECT_MULTIPLE_SELECTION = "Multiple-choice fields - Label for select_multiple selection";
	public static final String CALCULATION_LABEL_FOR_SELECT_ONE_SELECTION = "Multiple-choice fields - Label for select_one selection";
	public static final String CALCULATION_LABEL_MULTIPLICATION = "Math - Multiplication";
	public static final String CALCULATION_LABEL_NONE = "(select a type)";
	public static final String CALCULATION_LABEL_PULL_PRELOADED_DATA = "Data - Pull pre-loaded data from attached dataset or .csv file";
	public static final String CALCULATION_LABEL_RANDOM_NUMBER = "Other - Generate a random number";
	public static final String CALCULATION_LABEL_REFERENCE_TO_REPEATED_FIELD = "Repeat groups - Reference to a repeated field";
	public static final String CALCULATION_LABEL_SEARCH_PRELOADED_DATA = "Data - Pull pre-loaded data into a multiple-choice prompt";
	public static final String CALCULATION_LABEL_SELECT_MULTIPLE_FIELD = "select_multiple field:";
	/**
	 * A blank selection gets past the "OrNothing" integer check in choiceMultipleLabel, so the
	 * empty case this hint describes reaches DataBindingUtils.choiceMultipleLabel.
	 */
	public static final String CALCULATION_LABEL_SELECT_MULTIPLE_HINT = "Enter 1 for the first selection, 2 for the second, etc. "
			+ "If you will use this inside a repeat group and want to use the current repeat-"
			+ "group index as the selection number, just leave this field blank.";
	public static final String CALCULATION_LABEL_SELECT_ONE_FIELD = "select_one field:";
	public static final String CALCULATION_LABEL_STRING_CONCATENATION = "Text - String concatenation";
	public static final String CALCULATION_LABEL_STRING_LENGTH = "Text - String length";
	public static final String CALCULATION_LABEL_SUBTRACTION = "Math - Subtraction";
	public static final String CALCULATION_LABEL_UNIQUE_ID = "Other - Generate a unique ID";
	public static final String CALCULATION_LABEL_WHICH_SELECTION_NUMBER = "Which selection number?";
	public static final String CALCULATION_MULTIPLICATION_FIRST_OPERAND_LABEL_FIELD = "Multiply this field:";
	public static final String CALCULATION_MULTIPLICATION_FIRST_OPERAND_LABEL_VALUE = "Multiply this number:";
	public static final String CALCULATION_MULTIPLICATION_SECOND_OPERAND_LABEL_FIELD = "By this field:";
	public static final String CALCULATION_MULTIPLICATION_SECOND_OPERAND_LABEL_VALUE = "By this number:";
	/**
	 * Label for the file prompt. The error messages built in pullData and search call the same
	 * widget "Name of .csv file".
	 */
	public static final String CALCULATION_NAME_OF_CSV_FILE = "Dataset ID or name of .csv file:";
	public static final String CALCULATION_NAME_OF_REPEAT_GROUP = "Name of repeat group:";
	public static final String CALCULATION_NAME_OF_SELECT_MULTIPLE_FIELD = "Name of select_multiple field:";
	public static final String CALCULATION_NAME_OF_STRING_FIELD = "Name of string field:";
	/**
	 * Shown by getOperand when an operand that is expected to be numerical holds text that is not
	 * a number.
	 */
	public static final String CALCULATION_NOT_NUMBERS = "Please enter a valid number.";
	public static final String CALCULATION_NOT_POSITIVE_INTEGER = "Please enter a positive integer.";
	/**
	 * Prompt labels for the three pulldata inputs that come after the file name, in the order
	 * pullData checks them.
	 */
	public static final String CALCULATION_PULL_DATA_COLUMN_NAME_FOR_ROW_LOOKUP = "Column name for row lookup:";
	public static final String CALCULATION_PULL_DATA_COLUMN_NAME_TO_PULL = "Column name to pull:";
	public static final String CALCULATION_PULL_DATA_FIELD_TO_USE_FOR_ROW_LOOKUP = "Field to use for row lookup:";
	/**
	 * Describes the # substitution that Calculations.processWithPosition applies to both pulldata
	 * column names. Only the first # is replaced there, so a second # stays literal inside the
	 * quoted text.
	 */
	public static final String CALCULATION_PULL_DATA_POSITION_HINT = "If used inside a repeat group, you may include # inside either column name above "
			+ "(as in \"plot#size\"), and the # will be replaced by the group number at survey time.";
	/**
	 * Title and subtitle of the popup that shows the finished expression.
	 */
	public static final String CALCULATION_RESULT_POPUP_TITLE = "CALCULATION EXPRESSION";
	/**
	 * Joined across lines with no extra spaces. It carries HTML <strong> tags, which appear
	 * literally unless the text is rendered as HTML.
	 */
	public static final String CALCULATION_RESULT_SUBTITLE = "Copy and paste (ctrl+c or cmd+c) this expression into the <strong>calculation"
			+ "</strong> column for the appropriate field.";
	/**
	 * Search variant of the result subtitle: the expression goes in the appearance column, after
	 * any appearance style and a space.
	 */
	public static final String CALCULATION_RESULT_SUBTITLE_SEARCH = "Copy and paste (ctrl+c or cmd+c) this expression into the <strong>appearance"
			+ "</strong> column for the appropriate select_one or select_multiple field. If you "
			+ "are specifying an appearance style, include it in the <strong>appearance</strong>"
			+ " column, then a space, then this expression.";
	/**
	 * Display text for the search options. search quotes whatever searchMethod string it is given
	 * as its second argument, so the caller decides which string reaches that argument.
	 */
	public static final String CALCULATION_SEARCH_ALL_DISTINCT_CHOICES = "All distinct choices";
	public static final String CALCULATION_SEARCH_COLUMN_NAMES_TO_SEARCH = "Column name(s) to search:";
	public static final String CALCULATION_SEARCH_COLUMN_NAME_TO_FILTER_IF_ANY = "Column name to filter (if any):";
	public static final String CALCULATION_SEARCH_CONTAINS = "Contains";
	public static final String CALCULATION_SEARCH_ENDS_WITH = "Ends with";
	public static final String CALCULATION_SEARCH_EXACTLY_MATCHES = "Exactly matches";
	public static final String CALCULATION_SEARCH_FIELD_CONTAINING_FILTER_TEXT_IF_ANY = "Field containing filter text (if any):";
	public static final String CALCULATION_SEARCH_FIELD_CONTAINING_SEARCH_TEXT = "Field containing search text:";
	public static final String CALCULATION_SEARCH_MULTIPLE_COLUMNS_HINT = "To search multiple columns, separate the column names with commas.";
	/**
	 * Thrown by search when filter text is given but the filter column is blank. The exception
	 * carries the column widget.
	 */
	public static final String CALCULATION_SEARCH_NO_FILTER_COLUMNS = "Since you specified a field to filter by, please "
			+ "enter the name of the .csv column.";
	/**
	 * The opposite case: a filter column is given but the filter text is blank. The exception
	 * carries the filter-text widget.
	 */
	public static final String CALCULATION_SEARCH_NO_FILTER_TEXT = "Since you specified a filter column, please enter or "
			+ "select the field containing the filter text.";
	/**
	 * Checked only when all distinct choices is not chosen. With allChoices, search skips both
	 * this check and the search-text check.
	 */
	public static final String CALCULATION_SEARCH_NO_SEARCH_COLUMNS = "Please enter at least one search column.";
	public static final String CALCULATION_SEARCH_NO_SEARCH_TEXT = "Please enter or select the field containing the search text.";
	public static final String CALCULATION_SEARCH_SEARCH_TYPE = "Search type:";
	public static final String CALCULATION_SEARCH_STARTS_WITH = "Starts with";
	/**
	 * Subtraction labels, paired in the same FIELD and VALUE way as the other operations.
	 */
	public static final String CALCULATION_SUBTRACTION_FIRST_OPERAND_LABEL_FIELD = "Subtract this field:";
	public static final String CALCULATION_SUBTRACTION_FIRST_OPERAND_LABEL_VALUE = "Subtract this number:";
	public static final String CALCULATION_SUBTRACTION_SECOND_OPERAND_LABEL_FIELD = "From this field:";
	public static final String CALCULATION_SUBTRACTION_SECOND_OPERAND_LABEL_VALUE = "From this number:";
}
