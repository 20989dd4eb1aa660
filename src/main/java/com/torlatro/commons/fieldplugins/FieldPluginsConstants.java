/*
 * Holds the fixed names and limits that the plug-in parser and page renderer share. The parser
 * uses the file-name constants to find the required entries in a plug-in zip. It uses the length
 * limits to reject names, and the suffix to build the stored file name. The renderer uses the
 * PLUGINDIR key in two ways: it replaces the literal {{PLUGINDIR}} text in the plug-in's html, css
 * and js, and it passes the same key to the page template that builds the external css and js
 * links. The remaining strings are fixed keys and values; nothing here changes at run time.
 */
package com.torlatro.commons.fieldplugins;

/**
 * Contains various constants used for the field plug-ins system.
 */
public class FieldPluginsConstants {

	// properties
	public static final String FIELD_PLUGIN_HTML_FILE_NAME = "template.html";
	/**
	 * The parser matches these names exactly and case-sensitively against each entry's bare file
	 * name, with any folder path removed. So a script.js inside any folder counts, and a second
	 * one anywhere in the zip is rejected as a duplicate. If the html, css or js file is missing,
	 * parsing throws an IOException. When an attachment handler is given, these files are taken
	 * out of the set first, so the handler never receives them.
	 */
	public static final String FIELD_PLUGIN_JS_FILE_NAME = "script.js";
	public static final String FIELD_PLUGIN_CSS_FILE_NAME = "style.css";
	/**
	 * The parser reads the manifest first, as UTF-8 JSON. It must give a non-blank name, author
	 * and version, the version must parse as a loose semantic version, and it must list at least
	 * one supported field type.
	 */
	public static final String FIELD_PLUGIN_MANIFEST_JSON = "manifest.json";
	/**
	 * The parser appends this suffix to the registered name to build the stored file name.
	 * extractPluginName lower-cases and trims its input before it checks for the suffix and cuts
	 * it off, so " Map.FieldPlugin.zip" yields "map". A file named only ".fieldplugin.zip" yields
	 * an empty string.
	 */
	public static final String FIELD_PLUGIN_FILE_SUFFIX = ".fieldplugin.zip";
	/**
	 * The parser applies this limit only after the name passes the letter-first pattern, and it
	 * compares with ">". A 100-character name is accepted; a 101-character name is rejected.
	 */
	public static final int MAX_FIELD_PLUGIN_NAME_LENGTH = 100;
	/**
	 * This limit is checked against the bare file name, not the full zip path, so a long folder
	 * path alone never fails this check.
	 */
	public static final int MAX_FIELD_PLUGIN_ATTACHMENT_NAME_LENGTH = 100;

	// variables
	public static final String FIELD_PLUGIN_DIR = "PLUGINDIR";
	public static final String FIELD_READ_ONLY_VARIABLE = "READONLY";
	public static final String FIELD_APPEARANCE_VARIABLE = "APPEARANCE";
	public static final String FIELD_PREVIEW_MODE_VARIABLE = "PREVIEW_MODE";
	public static final String FIELD_CHOICES_VARIABLE = "CHOICES";
	public static final String FIELD_CURRENT_ANSWER_VARIABLE = "CURRENT_ANSWER";
	public static final String FIELD_FIELDTYPE_VARIABLE = "FIELDTYPE";
	public static final String FIELD_LANGUAGE_VARIABLE = "LANGUAGE";
	public static final String FIELD_PARAMETERS_VARIABLE = "PARAMETERS";
	public static final String FIELD_LABEL_VARIABLE = "LABEL";
	public static final String FIELD_HINT_VARIABLE = "HINT";
	public static final String FIELD_QUESTION_PLACEHOLDER_VARIABLE = "QUESTION_PLACEHOLDER_LABEL";
	public static final String FIELD_REQUIREDMESSAGE_VARIABLE = "REQUIREDMESSAGE";
	public static final String FIELD_CONSTRAINTMESSAGE_VARIABLE = "CONSTRAINTMESSAGE";
	public static final String FIELD_METADATA_VARIABLE = "METADATA";
	public static final String FIELD_MEDIAIMAGE_VARIABLE = "MEDIAIMAGE";
	public static final String FIELD_MEDIAAUDIO_VARIABLE = "MEDIAAUDIO";
	public static final String FIELD_MEDIAVIDEO_VARIABLE = "MEDIAVIDEO";

	public static final String FIELD_CHOICE_INDEX_VARIABLE = "CHOICE_INDEX";
	public static final String FIELD_CHOICE_SELECTED_VARIABLE = "CHOICE_SELECTED";
	public static final String FIELD_CHOICE_VALUE_VARIABLE = "CHOICE_VALUE";
	public static final String FIELD_CHOICE_LABEL_VARIABLE = "CHOICE_LABEL";
	public static final String FIELD_CHOICE_IMAGE_VARIABLE = "CHOICE_IMAGE";

	public static final String FIELD_PRECONFIGURED_INTENT_VARIABLE = "PRECONFIGURED_INTENT";

	public static final String FIELD_ENUMERATORS_VARIABLE = "ENUMERATORS";
	public static final String FIELD_CURRENT_ENUMERATOR_VARIABLE = "CURRENT_ENUMERATOR";
	public static final String FIELD_ADD_ENUMERATOR_VARIABLE = "ADD_ENUMERATOR";
	public static final String FIELD_ENUMERATOR_INDEX_VARIABLE = "ENUMERATOR_INDEX";
	public static final String FIELD_ENUMERATOR_NAME_VARIABLE = "ENUMERATOR_NAME";
	public static final String FIELD_ENUMERATOR_ID_VARIABLE = "ENUMERATOR_ID";
	public static final String FIELD_ENUMERATOR_SELECTED_VARIABLE = "ENUMERATOR_SELECTED";
	public static final String FIELD_ENUMERATOR_REQUEST_CODE_VARIABLE = "ENUMERATOR_REQUEST_CODE";
	public static final String FIELD_ENUMERATOR_ID_FORMAT_OPTIONS_VARIABLE = "ID_FORMAT_OPTIONS";
	public static final String FIELD_ENUMERATOR_VIEWPORT_VARIABLE = "ENUMERATOR_VIEWPORT";

	// value constants
	public static final String FIELD_TYPE_TEXT = "text";
	/**
	 * isFieldTypeSupported compares a field type against the manifest's supportedFieldTypes list
	 * with an exact, case-sensitive contains. "Text" therefore does not match "text".
	 */
	public static final String FIELD_TYPE_SELECT_MULTIPLE = "select_multiple";
	public static final String FIELD_TYPE_SELECT_ONE = "select_one";
	public static final String FIELD_TYPE_DECIMAL = "decimal";
	public static final String FIELD_TYPE_INTEGER = "integer";
	public static final String IS_READ_ONLY_CLASS_NAME = "is-read-only";

	// Enumerator field strings
	public static final String LANG_ENUMERATOR_CANCEL = "ENUMERATOR_CANCEL";
	public static final String LANG_ENUMERATOR_SUBMIT = "ENUMERATOR_SUBMIT";

	public static final String LANG_ENUMERATOR_ID = "ENUMERATOR_ID";
	public static final String LANG_ENUMERATOR_NAME = "ENUMERATOR_NAME";
	public static final String LANG_ENUMERATOR_ENTRY_ID = "ENUMERATOR_ENTRY_ID";
	public static final String LANG_ENUMERATOR_LIST_SELECT = "ENUMERATOR_LIST_SELECT";
	public static final String LANG_ENUMERATOR_SHOW_OTHERS = "ENUMERATOR_SHOW_OTHERS";
	public static final String LANG_ENUMERATOR_ADD_TITLE = "ENUMERATOR_ADD_TITLE";
	public static final String LANG_ENUMERATOR_ADD_NEW = "ENUMERATOR_ADD_NEW";

	public static final String LANG_ENUMERATOR_LIST_NOT_FOUND_MSG1 = "ENUMERATOR_LIST_NOT_FOUND_MSG1";
	public static final String LANG_ENUMERATOR_LIST_NOT_FOUND_MSG2 = "ENUMERATOR_LIST_NOT_FOUND_MSG2";

	public static final String LANG_ENUMERATOR_SCAN_CODE = "ENUMERATOR_SCAN_CODE";
	public static final String LANG_ENUMERATOR_GENERATE_ID = "ENUMERATOR_GENERATE_ID";
	public static final String LANG_ENUMERATOR_BARCODE_ERROR_MSG = "ENUMERATOR_BARCODE_ERROR_MSG";
	public static final String LANG_ENUMERATOR_SCAN_UNSUPPORTED = "ENUMERATOR_SCAN_UNSUPPORTED";
	public static final String LANG_ENUMERATOR_SCAN_UNSUPPORTED_MSG = "ENUMERATOR_SCAN_UNSUPPORTED_MSG";
	public static final String LANG_ENUMERATOR_ID_TITLE = "ENUMERATOR_ID_TITLE";
	public static final String LANG_ENUMERATOR_ID_MSG = "ENUMERATOR_ID_MSG";
	public static final String LANG_ENUMERATOR_CONFIRMATION_MSG = "ENUMERATOR_CONFIRMATION_MSG";
	public static final String LANG_ENUMERATOR_CONFIRMATION_YES = "ENUMERATOR_CONFIRMATION_YES";
	public static final String LANG_ENUMERATOR_CONFIRMATION_NO = "ENUMERATOR_CONFIRMATION_NO";
	public static final String LANG_ENUMERATOR_ENTRY_NOT_FOUND_TITLE = "ENUMERATOR_ENTRY_NOT_FOUND_TITLE";
	public static final String LANG_ENUMERATOR_ENTRY_NOT_FOUND_MSG = "ENUMERATOR_ENTRY_NOT_FOUND_MSG";
	public static final String LANG_ENUMERATOR_ENTRY_WARNING_TITLE = "ENUMERATOR_ENTRY_WARNING_TITLE";
	public static final String LANG_ENUMERATOR_ENTRY_WARNING_MSG = "ENUMERATOR_ENTRY_WARNING_MSG";
	public static final String LANG_ENUMERATOR_ENTRY_ERROR_TITLE = "ENUMERATOR_ENTRY_ERROR_TITLE";
	public static final String LANG_ENUMERATOR_ENTRY_ERROR_MSG1 = "ENUMERATOR_ENTRY_ERROR_MSG1";
	public static final String LANG_ENUMERATOR_ENTRY_ERROR_MSG2 = "ENUMERATOR_ENTRY_ERROR_MSG2";
	public static final String LANG_ENUMERATOR_ENTRY_ERROR_MSG3 = "ENUMERATOR_ENTRY_ERROR_MSG3";

	public static final String LANG_ENUMERATOR_MANAGER_CODE_TITLE = "ENUMERATOR_MANAGER_CODE_TITLE";
	public static final String LANG_ENUMERATOR_MANAGER_CODE_MSG1 = "ENUMERATOR_MANAGER_CODE_MSG1";
	public static final String LANG_ENUMERATOR_MANAGER_CODE_MSG2 = "ENUMERATOR_MANAGER_CODE_MSG2";
	public static final String LANG_ENUMERATOR_MANAGER_CODE_INCORRECT = "ENUMERATOR_MANAGER_CODE_INCORRECT";

}
