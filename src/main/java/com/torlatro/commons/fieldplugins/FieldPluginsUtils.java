package com.torlatro.commons.fieldplugins;

import java.text.Normalizer;

import org.apache.commons.lang3.StringUtils;

/**
 * Miscellaneous utility methods for processing field plug-in files.
 */
public class FieldPluginsUtils {

	/**
	 * Removes the plug-in suffix and returns the plug-in name. If not a valid plug-in file, null is
	 * returned.
	 *
	 * @param fileName
	 *            The name of the plug-in file.
	 * @return The plug-in name or null.
	 */
	public static String extractPluginName(String fileName) {
		// return empty if there's nothing to work with
		if (StringUtils.isBlank(fileName)) {
			// Blank input gives null, just as a wrong suffix does.
			return null;
		}
		// remove surrounding white-space and lower-case
		String cleanedFileName = fileName.toLowerCase().trim();
		// file must have the correct suffix
		if (!cleanedFileName
				.endsWith(FieldPluginsConstants.FIELD_PLUGIN_FILE_SUFFIX)) {
			// The test runs on the trimmed, lower-cased name, so " Demo.FieldPlugin.zip " passes
			// and yields "demo". Returned names are always lower case.
			return null;
		} else {
			// return the remaining string
			return cleanedFileName.substring(0,
					cleanedFileName
					.lastIndexOf(FieldPluginsConstants.FIELD_PLUGIN_FILE_SUFFIX));
		}
	}

	/**
	 * Gets a JavaScript interface function that can be injected into a web view to allow field
	 * plugins to access the specified plugin parameters.
	 *
	 * @param fieldPropertiesVariableName
	 *            The name of the property of fieldProperties holding the parameter array.
	 * @return A field Property interface function as a String.
	 */
	public static String getFieldPluginParametersJSInterface(String fieldPropertiesVariableName) {
		// Expects fieldProperties to be defined already, with the named property holding an array
		// of {key, value} objects. A later duplicate key overwrites an earlier one, and unknown
		// names return undefined.
		return "var __PLUGIN_PARAMETERS = {};\n"
				+ "for(var i = 0; i < fieldProperties."
				+ fieldPropertiesVariableName
				+ ".length; i++) {\n"
				+ "   var param = fieldProperties."
				+ fieldPropertiesVariableName
				+ "[i];\n"
				+ "   __PLUGIN_PARAMETERS[param.key] = param.value;\n"
				+ "}\n"
				+ "function getPluginParameter(name) {\n"
				+ "   return __PLUGIN_PARAMETERS[name];\n"
				+ "}\n";
	}

	/**
	 * Generate the language class name for the document or body.
	 *
	 * @param language
	 *            The language name.
	 * @return A sanitized class name.
	 */
	public static String getLanguageClassName(String language) {
		// remove diacritics and other characters that are not letters, digits, spaces or dashes,
		// and replace whitespace with dashes
		if (StringUtils.isBlank(language)) {
			return "language-default";
		}
		// Letters keep their case: "Français (Canada)" becomes "language-Francais-Canada". Each
		// whitespace character becomes its own dash.
		String classLang = Normalizer.normalize(language.trim(), Normalizer.Form.NFD)
				.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "")
				.replaceAll("[^A-Za-z0-9 \\-]", "")
				.replaceAll("\\s", "-");
		// all done
		return "language-" + classLang;
	}

	/**
	 * Creates the plug-in directory name given a plug-in name. This method will not check if a
	 * plug-in name is valid.
	 *
	 * @param pluginName
	 *            The name of the plugin.
	 * @return The name to use for the sub-folder containing the extracted plugin details.
	 */
	public static String getPluginDirName(String pluginName) {
		// No validation or escaping is done. The result is also used as a path prefix for external
		// files in the rendered page.
		return "fieldplugin-" + pluginName;
	}

	/**
	 * Determines if the plug-in name is valid. Must start with a letter, and should only contain
	 * numbers, letters, underscores, dashes, and periods.
	 *
	 * @param pluginName
	 *            The plug-in file/name.
	 * @return true if valid and false if invalid.
	 */
	public static boolean isValidFieldPluginName(String pluginName) {
		if (StringUtils.isBlank(pluginName)) {
			return false;
		}
		// Same pattern as attachment names. There is no length limit here; parseFieldPlugin checks
		// length separately.
		return pluginName.matches("^[a-zA-Z][0-9a-zA-Z_\\-.]*$");
	}
}
