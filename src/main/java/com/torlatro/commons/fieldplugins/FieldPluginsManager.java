package com.torlatro.commons.fieldplugins;

import static com.torlatro.commons.fieldplugins.FieldPluginsConstants.FIELD_PLUGIN_DIR;
import static com.torlatro.commons.fieldplugins.FieldPluginsConstants.FIELD_PLUGIN_FILE_SUFFIX;
import static com.torlatro.commons.fieldplugins.FieldPluginsConstants.FIELD_PLUGIN_MANIFEST_JSON;
import static com.torlatro.commons.fieldplugins.FieldPluginsConstants.MAX_FIELD_PLUGIN_ATTACHMENT_NAME_LENGTH;
import static com.torlatro.commons.fieldplugins.FieldPluginsConstants.MAX_FIELD_PLUGIN_NAME_LENGTH;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.samskivert.mustache.Mustache;
import com.vdurmont.semver4j.Semver;
import com.vdurmont.semver4j.Semver.SemverType;
import com.vdurmont.semver4j.SemverException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A service class that allows one to parse a field plug-in in its zipped, packaged form. It can
 * handle multiple plug-ins by name, and will return info or an error (if loading failed) for
 * specified plug-ins.
 */
public class FieldPluginsManager {

	// the parsed plug-ins by name
	private Map<String, FieldPluginInfo> fieldPlugins = new HashMap<String, FieldPluginInfo>();

	// the parsing errors
	private Map<String, Throwable> fieldPluginErrors = new HashMap<String, Throwable>();

	/**
	 * Adds the plug-in directory path to strings where the {{PLUGINDIR}} variable was used.
	 *
	 * @param value
	 *            The string containing the variable.
	 * @param pluginPath
	 *            The replacement plug-in path (without the leading or trailing forward slash).
	 * @return The string with the variable replaced with the value of the plug-in path.
	 */
	private String applyPluginDirName(String value, String pluginPath) {
		// return empty strings
		if (StringUtils.isBlank(value)) {
			// Null and blank input come back unchanged. The replacement is plain text, not
			// Mustache: "{{PLUGINDIR}}/img.png" with "fieldplugin-demo" becomes
			// "fieldplugin-demo/img.png".
			return value;
		}
		// replace the variable with the plugin path
		return value.replace("{{" + FIELD_PLUGIN_DIR + "}}", pluginPath);
	}

	/**
	 * Sets values that are blank strings to null, recursing into child maps and maps inside
	 * lists.
	 *
	 * @param valueMap
	 *            The map containing all the values (and sub-values).
	 */
	@SuppressWarnings("unchecked")
	private void handleEmptyProperties(Map valueMap) {
		// Nothing to do here
		if (valueMap == null) {
			// A null map does nothing.
			return;
		}
		// loop through all the values
		for (Object key : valueMap.keySet()) {
			// Setting a new value for a key that already exists is not a structural change to the
			// standard java.util maps, so the put below does not break the keySet iteration.
			Object value = valueMap.get(key);
			// loop over values
			if (value != null) {
				if (value instanceof String) {
					// set blank strings as null
					if (StringUtils.isBlank((String) value)) {
						// The key is kept with a null value rather than removed. It still appears
						// in the JSON, as null, because serialization keeps nulls.
						valueMap.put(key, null);
					}
				} else if (Map.class.isAssignableFrom(value.getClass())) {
					// recurse into child map objects
					handleEmptyProperties((Map) value);
				} else if (List.class.isAssignableFrom(value.getClass())) {
					// Only maps inside lists are visited. Blank strings placed directly in a list,
					// and lists nested in lists, are left as they are.
					for (Object childValue : (List) value) {
						// recurse into child map objects
						if (childValue != null
								&& Map.class.isAssignableFrom(childValue.getClass())) {
							handleEmptyProperties((Map) childValue);
						}
					}
				}
			}
		}
	}

	/**
	 * Compares versions and determines if they are newer or older. It assumes that baseVersion is
	 * older, and comparedToVersion is newer. That is, it checks if compareToVersion is older or
	 * newer than baseVersion.
	 *
	 * @param baseVersion
	 *            A SemVer compliant version string assumed to be older.
	 * @param comparedToVersion
	 *            A SemVer compliant version string assumed to be newer.
	 * @return 1 if comparedToVersion is newer, 0 if they are the same version, -1 if
	 *         comparedToVersion is older.
	 */
	public int compareVersions(String baseVersion, String comparedToVersion) {
		// allow both null versions to be equal
		if (baseVersion == null && comparedToVersion == null) {
			return 0;
		}

		// if baseVersion is null, comparedToVersion is set to newer (because baseVersion is
		// assumed to be older)
		if (baseVersion == null) {
			return 1;
		}

		// if comparedToVersion is null, comparedToVersion is set to older (because it's null)
		if (comparedToVersion == null) {
			return -1;
		}

		// get the Semver objects out
		Semver baseSemVer = new Semver(baseVersion, SemverType.LOOSE);
		// Both strings are parsed in loose mode. An unparsable version throws the unchecked
		// SemverException to the caller, whereas parseFieldPlugin turns the same failure into an
		// IOException.
		Semver comparedToSemVer = new Semver(comparedToVersion, SemverType.LOOSE);

		// return 0 if they are equal
		if (baseSemVer.isEqualTo(comparedToSemVer)) {
			return 0;
		}
		// return 1 if they are unequal and comparedToVersion is newer
		else if (comparedToSemVer.isGreaterThan(baseSemVer)) {
			// Comparison is by semantic version, not by text: "1.9.0" against "1.10.0" gives 1.
			return 1;
		}
		// return -1 if they are unequal and comparedToVersion is older
		else {
			return -1;
		}

	}

	/**
	 * Retrieves the parsed field plug-in info. Will return null if not found.
	 *
	 * @param pluginName
	 *            The name of the plug-in.
	 * @return The {@link FieldPluginInfo} or null.
	 */
	public FieldPluginInfo getFieldPluginInfo(String pluginName) {
		// A plug-in that failed to register is found only in the error map, unless an earlier
		// registration under the same name succeeded.
		return fieldPlugins.get(pluginName);
	}

	/**
	 * Retrieves the parsing error. Will return null if not found.
	 *
	 * @param pluginName
	 *            The name of the plug-in.
	 * @return The throwable error or null.
	 */
	public Throwable getFieldPluginLoadingError(String pluginName) {
		// Errors are never cleared, so a non-null result can sit beside a later successful
		// registration under the same name.
		return fieldPluginErrors.get(pluginName);
	}

	/**
	 * Create an HTML document that can be rendered in a web view and which contains the HTML markup
	 * plus CSS, JavaScript, and properties needed to render the plugin. The {{FIELD_PLUGIN_JS}}
	 * is placed at the end of the body to ensure it is processed after all HTML and
	 * CSS is finished being rendered.
	 *
	 * @param fieldPluginName
	 *            The name of the field plug-in.
	 * @param fieldPlugin
	 *            A {@link FieldPluginInfo} object containing information about the field plug-in.
	 * @param parameters
	 *            A {@link Map} of parameters and values that will be passed to the plug-in.
	 * @param documentSettings
	 *            Configurable default settings for the document data, CSS, and base-url.
	 * @param jsInterfaceHandler
	 *            A handler to generate Javascript commands to reach out of the plugin's sandbox.
	 * @return An HTML document.
	 */
	public String getFieldPluginRenderableHTML(String fieldPluginName, FieldPluginInfo fieldPlugin,
			Map<String, Object> parameters, DocumentSettings documentSettings,
			FieldPluginJavaScriptInterfaceHandler jsInterfaceHandler) {
		// The plug-in does not have to be registered. The directory name is derived from the
		// plug-in name, e.g. "demo" gives "fieldplugin-demo".
		return getFieldPluginRenderableHTML(fieldPluginName,
				FieldPluginsUtils.getPluginDirName(fieldPluginName), fieldPlugin, parameters,
				documentSettings, jsInterfaceHandler);
	}

	/**
	 * Create an HTML document that can be rendered in a web view and which contains the HTML markup
	 * plus CSS, JavaScript, and properties needed to render the plugin. The {{FIELD_PLUGIN_JS}}
	 * is placed at the end of the body to ensure it is processed after all HTML and
	 * CSS is finished being rendered.
	 *
	 * @param fieldPluginName
	 *            The name of the field plug-in.
	 * @param pluginDirName
	 *            The name of the directory to use for the plugin extraction directory. Must not
	 *            contain a leading or trailing forward slash, or any invalid filename characters.
	 * @param fieldPlugin
	 *            A {@link FieldPluginInfo} object containing information about the field plug-in.
	 * @param parameters
	 *            A {@link Map} of parameters and values that will be passed to the plug-in.
	 * @param documentSettings
	 *            Configurable default settings for the document data, CSS, and base-url.
	 * @param jsInterfaceHandler
	 *            A handler to generate Javascript commands to reach out of the plugin's sandbox.
	 * @return An HTML document.
	 */
	public String getFieldPluginRenderableHTML(String fieldPluginName, String pluginDirName,
			FieldPluginInfo fieldPlugin, Map<String, Object> parameters,
			DocumentSettings documentSettings,
			FieldPluginJavaScriptInterfaceHandler jsInterfaceHandler) {
		// null or empty properties can mess up the field-plugin - do fix up on the properties
		handleEmptyProperties(parameters);

		// FIRST create the HTML that is specific to the field plugin
		StringWriter writer = new StringWriter();
		// apply the plugin dir name
		String fieldPluginHtml = applyPluginDirName(fieldPlugin.getHtml(), pluginDirName);
		// compile the HTML (using a mustache substitute for important variables)
		Mustache
		.compiler()
		.defaultValue("")
		.compile(fieldPluginHtml)
		.execute(parameters, writer);
		// The plug-in HTML has now been rendered against parameters. handleEmptyProperties changed
		// that caller-owned map in place, so the map must be mutable. {{PLUGINDIR}} was replaced
		// as plain text beforehand, because defaultValue("") would render it empty when parameters
		// lacks that key.
		writer.flush();

		// we now have the HTML for the field plugin
		String fieldPluginRenderedHtml = writer.getBuffer().toString();

		// get the JSON string of the parameters
		String properties = new GsonBuilder().serializeNulls().create().toJson(parameters);

		// SECOND
		// populate all the parameters for the final assembly (and set null for undefined values)
		Map<String, Object> templateParams = new HashMap<String, Object>();
		// Null rather than an empty string when there are no classes, so the body section is
		// skipped and no empty class attribute is written. getClasses() must not return null here.
		String documentClasses = documentSettings.getClasses().size() > 0 ? StringUtils.join(
				documentSettings.getClasses(), " ") : null;
		// The outer template needs this itself: external CSS and JS links are built as
		// {{PLUGINDIR}}/file, e.g. "fieldplugin-demo/lib.js".
		templateParams.put(FIELD_PLUGIN_DIR, pluginDirName);
		templateParams.put("BASE_URL", documentSettings.getBaseURL());
		templateParams.put("DOCUMENT_STYLES", documentSettings.getStyles());
		templateParams.put("DOCUMENT_CLASSES", documentClasses);
		templateParams.put("EXTERNAL_CSS", fieldPlugin.getExternalCss());
		templateParams.put("EXTERNAL_JS", fieldPlugin.getExternalJs());
		templateParams.put("PAGE_LEVEL_JS", jsInterfaceHandler.getPageLevelJavascript());
		// Inserted with triple braces, so the rendered plug-in HTML is neither escaped nor parsed
		// again as a template.
		templateParams.put("FIELD_PLUGIN_HTML", fieldPluginRenderedHtml);
		// CSS and JS only get the plain-text PLUGINDIR substitution. Unlike the HTML, they are not
		// run through Mustache with the parameters.
		templateParams.put("FIELD_PLUGIN_CSS",
				applyPluginDirName(fieldPlugin.getCss(), pluginDirName));
		templateParams.put("FIELD_PLUGIN_JS", applyPluginDirName(fieldPlugin.getJs(), pluginDirName));
		templateParams.put("FIELD_PLUGIN_JS_INTERFACE",
				jsInterfaceHandler.getJavascriptInterfaceFunctions());
		// Because serializeNulls keeps nulls, every key in parameters also exists on
		// fieldProperties, with null for values that were blank.
		templateParams.put("FIELD_PLUGIN_PROPERTIES", properties);

		// Order inside the body matters. fieldProperties is defined before the interface
		// functions, which may read it as they load. External scripts then load in manifest order.
		// The plug-in's own script runs last, after its markup exists.
		StringWriter pageHTMLWriter = new StringWriter();
		Mustache
		.compiler()
		.defaultValue("")
		.compile(
				"<!DOCTYPE html>"
						+ "<html>"
						+ "  <head>"
						// if base URL is set, then define it in a <base> tag
						+ "     {{#BASE_URL}}<base href=\"{{BASE_URL}}\">{{/BASE_URL}}"
						+ "     <meta charset=\"utf-8\"/>"
						+ "     <meta content=\"width=device-width, initial-scale=1, maximum-scale=1, shrink-to-fit=no, user-scalable=no\" name=\"viewport\">"
						// if external css is set, loop and render the link
						+ "     {{#EXTERNAL_CSS}}<link rel=\"stylesheet\" type=\"text/css\" href=\"{{PLUGINDIR}}/{{.}}\">{{/EXTERNAL_CSS}}"
						+ "     <style>{{{DOCUMENT_STYLES}}}</style>"
						+ "     <style>{{{FIELD_PLUGIN_CSS}}}</style>"
						// if page level JS is set, render it
						+ "     {{#PAGE_LEVEL_JS}}<script>{{{PAGE_LEVEL_JS}}}</script>{{/PAGE_LEVEL_JS}}"
						+ "  </head>"
						+ "  <body{{#DOCUMENT_CLASSES}} class=\"{{DOCUMENT_CLASSES}}\"{{/DOCUMENT_CLASSES}}>"
						+ "     {{{FIELD_PLUGIN_HTML}}}"
						+ "     <script>var fieldProperties = {{{FIELD_PLUGIN_PROPERTIES}}}</script>"
						+ "     <script>{{{FIELD_PLUGIN_JS_INTERFACE}}}</script>"
						// if there are any external plugin scripts to load, render them
						+ "     {{#EXTERNAL_JS}}<script src=\"{{PLUGINDIR}}/{{.}}\"></script>{{/EXTERNAL_JS}}"
						+ "     <script>{{{FIELD_PLUGIN_JS}}}</script>" + "  </body>" + "</html>")
						.execute(templateParams, pageHTMLWriter);
		pageHTMLWriter.flush();
		String pageHtml = pageHTMLWriter.getBuffer().toString();
		return pageHtml;
	}

	/**
	 * Create an HTML document that can be rendered in a web view and which contains the HTML markup
	 * plus CSS, JavaScript, and properties needed to render the plugin. The {{FIELD_PLUGIN_JS}}
	 * is placed at the end of the body to ensure it is processed after all HTML and
	 * CSS is finished being rendered.
	 *
	 *
	 * @param fieldPluginName
	 *            The name of the field plug-in.
	 * @param pluginDirName
	 *            The name of the directory to use for the plugin extraction directory. Must not
	 *            contain a leading or trailing forward slash, or any invalid filename characters.
	 * @param parameters
	 *            A {@link Map} of parameters and values that will be passed to the plug-in.
	 * @param documentSettings
	 *            Configurable default settings for the document data, CSS, and base-url.
	 * @param jsInterfaceHandler
	 *            A handler to generate Javascript commands to reach out of the plugin's sandbox.
	 * @return An HTML document.
	 */
	public String getFieldPluginRenderableHTML(String fieldPluginName, String pluginDirName,
			Map<String, Object> parameters, DocumentSettings documentSettings,
			FieldPluginJavaScriptInterfaceHandler jsInterfaceHandler) {
		FieldPluginInfo fieldPlugin = fieldPlugins.get(fieldPluginName);
		if (fieldPlugin == null) {
			// Unlike the overloads that take a FieldPluginInfo, this one requires a successful
			// earlier registration under that name.
			throw new IllegalArgumentException("No plugin named \"" + fieldPluginName + "\" exists.");
		}else {
			return getFieldPluginRenderableHTML(fieldPluginName, pluginDirName, fieldPlugin, parameters, documentSettings, jsInterfaceHandler);
		}
	}

	/**
	 * Create an HTML document that can be rendered in a web view and which contains the HTML markup
	 * plus CSS, JavaScript, and properties needed to render the plugin. The {{FIELD_PLUGIN_JS}}
	 * is placed at the end of the body to ensure it is processed after all HTML and
	 * CSS is finished being rendered.
	 *
	 * @param fieldPluginName
	 *            The name of the field plug-in.
	 * @param parameters
	 *            A {@link Map} of parameters and values that will be passed to the plug-in.
	 * @param documentSettings
	 *            Configurable default settings for the document data, CSS, and base-url.
	 * @param jsInterfaceHandler
	 *            A handler to generate javascript commands to reach out of the plugin's sandbox.
	 * @return An HTML document.
	 */
	public String getFieldPluginRenderableHTML(String fieldPluginName,
			Map<String, Object> parameters, DocumentSettings documentSettings,
			FieldPluginJavaScriptInterfaceHandler jsInterfaceHandler) {
		return getFieldPluginRenderableHTML(fieldPluginName,
				FieldPluginsUtils.getPluginDirName(fieldPluginName), parameters, documentSettings,
				jsInterfaceHandler);
	}

	/**
	 * Determines if a plug-in with the specified name has already been registered.
	 *
	 * @param pluginName
	 *            The name of the plug-in you want to query.
	 * @return true or false.
	 */
	public boolean hasFieldPlugin(String pluginName) {
		return fieldPlugins.containsKey(pluginName);
	}

	/**
	 * Determines if the plug-in wants the default constraint message to be hidden.
	 *
	 * @param pluginName
	 *            The name of the plug-in.
	 * @return true if hidden and false if not hidden (or pluginName is not loaded).
	 */
	public boolean isDefaultConstraintMessageDisabled(String pluginName) {
		FieldPluginInfo pluginInfo = fieldPlugins.get(pluginName);
		// Plug-ins that are not registered, or that failed to register, default to showing the
		// message.
		return pluginInfo == null ? false : pluginInfo.isHideDefaultConstraintMessage();
	}

	/**
	 * Determines if the plug-in wants the default required message to be hidden.
	 *
	 * @param pluginName
	 *            The name of the plug-in.
	 * @return true if hidden and false if not hidden (or pluginName is not loaded).
	 */
	public boolean isDefaultRequiredMessageDisabled(String pluginName) {
		FieldPluginInfo pluginInfo = fieldPlugins.get(pluginName);
		return pluginInfo == null ? false : pluginInfo.isHideDefaultRequiredMessage();
	}

	/**
	 * Determines if the given field type is supported by the specified field plugin name.
	 *
	 * @param fieldPluginName
	 *            The name of the field plug-in.
	 * @param fieldType
	 *            The field type (e.g., text, decimal, audio, etc.) that will be used with the field
	 *            plugin.
	 * @return true if the field-type is supported; false if not
	 */
	public boolean isFieldTypeSupported(String fieldPluginName, String fieldType) {
		FieldPluginInfo fieldPlugin = fieldPlugins.get(fieldPluginName);
		if (fieldPlugin == null) {
			return false;
		} else {
			// Exact, case-sensitive match against the manifest's list. For registered plug-ins
			// that list is never null or empty, because parsing rejects both.
			return fieldPlugin.getSupportedFieldTypes().contains(fieldType);
		}
	}

	/**
	 * Parses a field plug-in. An {@link IOException} will be thrown if the field plug-in is
	 * invalid. If the {@link FieldPluginAttachmentHandler} is not null, then it will be passed
	 * non-reserved attachments (not html, css, js, manifest, etc.) as they are processed.
	 *
	 * @param fieldPluginName
	 *            The name of the plug-in.
	 * @param fileIO
	 *            The input stream containing the plug-in.
	 * @param attachmentHandler
	 *            A handler that can process any attachments the plug-in provides.
	 * @return A {@link FieldPluginInfo} object containing the information about how to render the
	 *         field plug-in.
	 */
	public FieldPluginInfo parseFieldPlugin(String fieldPluginName, InputStream fileIO,
			FieldPluginAttachmentHandler attachmentHandler) throws IOException {
		// Name checks run before the stream is touched, so an invalid name fails without consuming
		// or closing it.
		if (StringUtils.isBlank(fieldPluginName)) {
			throw new IOException("Field plugin name was not specified.");
		}

		if (!FieldPluginsUtils.isValidFieldPluginName(fieldPluginName)) {
			throw new IOException("Invalid field plugin name: "
					+ fieldPluginName
					+ ". Name should only contain letters, numbers, periods, dashes, and underscores. "
					+ "It must start with a letter.");
		} else if (fieldPluginName.length() > MAX_FIELD_PLUGIN_NAME_LENGTH) {
			throw new IOException("Field plugin name is too long: " + fieldPluginName
					+ ". Please choose a name up to " + MAX_FIELD_PLUGIN_NAME_LENGTH + " characters.");
		}

		// create the zip input stream
		ZipInputStream zipInputStream = new ZipInputStream(fileIO);
		// store the plugin attachments in a map with their filenames
		Map<String, byte[]> attachments = new HashMap<String, byte[]>();

		// ------------------------------------------------------------
		// read and confirm all files in the zip file
		ZipEntry zipEntry;
		// Each entry is read fully into memory and keyed by its file name alone. Nothing is
		// written to disk here.
		try {
		while ((zipEntry = zipInputStream.getNextEntry()) != null) {
			// only process files (not directories)
			if (!zipEntry.isDirectory()) {
				// get only the filename (no path), ignore any path up to the last forward slash
				String fileName = FilenameUtils.getName(zipEntry.getName());

				// An entry whose name ends in a separator but is not flagged as a directory yields
				// an empty file name.
				if (StringUtils.isBlank(fileName)) {
					throw new IOException("Attachment without name is not allowed.");
				}

				// skip hidden files
				if (fileName.startsWith(".")) {
					// This must come before the pattern check, which would otherwise reject a file
					// such as ".DS_Store" for not starting with a letter.
					continue;
				}

				// if the file has any invalid characters, notify the user
				if (!fileName.matches("^[a-zA-Z][0-9a-zA-Z_\\-.]*$")) {
					throw new IOException("Invalid attachment name (" + fileName
							+ ") found in path \"" + zipEntry.getName()
							+ "\". Name should only contain letters, numbers, periods, dashes, and "
							+ "underscores. It must start with a letter.");
				}
				if (fileName.length() > MAX_FIELD_PLUGIN_ATTACHMENT_NAME_LENGTH) {
					throw new IOException("Attachment name too long (" + fileName
							+ ") found in path \"" + zipEntry.getName()
							+ "\". Please choose a name up to " + MAX_FIELD_PLUGIN_ATTACHMENT_NAME_LENGTH
							+ " characters.");
				}
				// Because folders are dropped, "a/lib.js" and "b/lib.js" collide, and the second
				// one is rejected.
				if (attachments.containsKey(fileName)) {
					throw new IOException("Duplicate attachment found (" + fileName
							+ ") in path \"" + zipEntry.getName()
							+ "\". Please choose a different attachment name and try again.");
				}

				// plugin specific files are pulled from the attachments list (html, css, js,
				// manifest, etc.)
				attachments.put(fileName, IOUtils.toByteArray(zipInputStream));
			}
		}
		} finally {
			// Closing the zip stream also closes the caller's stream.
			IOUtils.closeQuietly(zipInputStream);
		}

		// ------------------------------------------------------------
		// process the manifest

		// retrieve the manifest file
		byte[] manifestJSON = attachments.get(FIELD_PLUGIN_MANIFEST_JSON);
		// Looked up by exact name. A manifest inside a sub-folder still counts, because paths were
		// dropped.
		if (manifestJSON == null) {
			throw new IOException("Could not find file \"" + FIELD_PLUGIN_MANIFEST_JSON
					+ "\". Please make sure this file exists in your field plug-in and try again.");
		}

		// parse the manifest
		Gson gson = new Gson();
		// Decoded as UTF-8 whatever the platform default is. Gson parse errors propagate
		// unchecked; registerFieldPlugin still records them because it catches Exception.
		FieldPluginInfo fieldPluginInfo = gson.fromJson(
				IOUtils.toString(manifestJSON, "UTF-8"), FieldPluginInfo.class);

		// ensure manifest has minimal acceptable properties
		if (StringUtils.isBlank(fieldPluginInfo.getName())) {
			throw new IOException("Could not find \"name\" attribute in \""
					+ FieldPluginsConstants.FIELD_PLUGIN_MANIFEST_JSON + "\".");
		} else if (StringUtils.isBlank(fieldPluginInfo.getAuthor())) {
			throw new IOException("Could not find \"author\" attribute in \""
					+ FieldPluginsConstants.FIELD_PLUGIN_MANIFEST_JSON + "\".");
		} else if (StringUtils.isBlank(fieldPluginInfo.getVersion())) {
			throw new IOException("Could not find \"version\" attribute in \""
					+ FieldPluginsConstants.FIELD_PLUGIN_MANIFEST_JSON + "\".");
		} else {
			// check that the version number is valid
			try {
				// Parsed only to validate it, in the same loose mode that compareVersions uses, so
				// any stored version can later be compared.
				new Semver(fieldPluginInfo.getVersion(), SemverType.LOOSE);
			} catch (SemverException se) {
				throw new IOException("Invalid \"version\" attribute in \""
						+ FieldPluginsConstants.FIELD_PLUGIN_MANIFEST_JSON + "\": " + se.getMessage());
			}
		}
		if (fieldPluginInfo.getSupportedFieldTypes() == null
				|| fieldPluginInfo.getSupportedFieldTypes().isEmpty()) {
			throw new IOException("No supported field types specified.");
		}

		// ------------------------------------------------------------
		// process main field plugin files

		// retrieve the plug-in definition files
		byte[] html = attachments.get(FieldPluginsConstants.FIELD_PLUGIN_HTML_FILE_NAME);
		byte[] css = attachments.get(FieldPluginsConstants.FIELD_PLUGIN_CSS_FILE_NAME);
		byte[] js = attachments.get(FieldPluginsConstants.FIELD_PLUGIN_JS_FILE_NAME);

		// check that required files were present
		if (html == null) {
			// Only absence is rejected. A zero-length file passes.
			throw new IOException("Could not find file \""
					+ FieldPluginsConstants.FIELD_PLUGIN_HTML_FILE_NAME
					+ "\". Please make sure this file exists in your field plug-in and try again.");
		}
		if (css == null) {
			throw new IOException("Could not find file \""
					+ FieldPluginsConstants.FIELD_PLUGIN_CSS_FILE_NAME
					+ "\". Please make sure this file exists in your field plug-in and try again.");
		}
		if (js == null) {
			throw new IOException("Could not find file \""
					+ FieldPluginsConstants.FIELD_PLUGIN_JS_FILE_NAME
					+ "\". Please make sure this file exists in your field plug-in and try again.");
		}

		// check that any externally referenced css files are present
		if (fieldPluginInfo.getExternalCss() != null) {
			// External names must match a flattened attachment name exactly. A manifest entry that
			// includes a folder, e.g. "lib/a.css", is never found.
			for (String externalCssFileName : fieldPluginInfo.getExternalCss()) {
				if (!attachments.containsKey(externalCssFileName)) {
					throw new IOException("Could not find file \"" + externalCssFileName + "\".");
				}
			}
		}
		// check that any externally referenced js files are present
		if (fieldPluginInfo.getExternalJs() != null) {
			for (String externalJsFileName : fieldPluginInfo.getExternalJs()) {
				if (!attachments.containsKey(externalJsFileName)) {
					throw new IOException("Could not find file \"" + externalJsFileName + "\".");
				}
			}
		}

		// loop over all the other non-reserved field attachments
		// and pass them off if an attachmentHandler is present
		if (attachmentHandler != null) {
			// remove the main plug-in files
			attachments.remove(FieldPluginsConstants.FIELD_PLUGIN_HTML_FILE_NAME);
			attachments.remove(FieldPluginsConstants.FIELD_PLUGIN_CSS_FILE_NAME);
			attachments.remove(FieldPluginsConstants.FIELD_PLUGIN_JS_FILE_NAME);
			attachments.remove(FieldPluginsConstants.FIELD_PLUGIN_MANIFEST_JSON);
			// Reserved files are removed only when a handler is given, and only these four.
			// External CSS and JS files reach the handler like any other attachment. Iteration
			// follows the HashMap, not zip order, and a handler failure leaves earlier attachments
			// already handled.
			for (Entry<String, byte[]> attachmentEntry : attachments.entrySet()) {
				String attachmentName = attachmentEntry.getKey();
				byte[] attachmentBytes = attachmentEntry.getValue();
				try {
					attachmentHandler.handleAttachment(attachmentName, attachmentBytes);
				} catch (IOException ioe) {
					// Wrapped so the message names the failing attachment, with the original kept
					// as the cause. Runtime exceptions from the handler are not wrapped.
					throw new IOException("Could not process attachment \"" + attachmentName + "\".",
							ioe);
				}
			}
		}

		// populate the plug-in info
		fieldPluginInfo.setFileName(fieldPluginName + FIELD_PLUGIN_FILE_SUFFIX);
		// The file name comes from the registration name, not the manifest's name: "demo" gives
		// "demo.fieldplugin.zip". These fields are set only after every check and the handler have
		// passed.
		fieldPluginInfo.setHtml(IOUtils.toString(html, "UTF-8"));
		fieldPluginInfo.setCss(IOUtils.toString(css, "UTF-8"));
		fieldPluginInfo.setJs(IOUtils.toString(js, "UTF-8"));

		return fieldPluginInfo;
	}

	/**
	 * Parses a plug-in and registers its information under the given name. If parsing fails, the
	 * error is stored under that name instead. Uses
	 * {@link FieldPluginsManager#parseFieldPlugin(String, InputStream, FieldPluginAttachmentHandler)}
	 *
	 * @param fieldPluginName
	 *            The name of the plug-in.
	 * @param fileIO
	 *            The input stream containing the plug-in.
	 * @param attachmentHandler
	 *            A handler that can process any attachments the plug-in provides.
	 */
	public void registerFieldPlugin(String fieldPluginName, InputStream fileIO,
			FieldPluginAttachmentHandler attachmentHandler) {
		// Any Exception, including unchecked ones, is recorded rather than thrown. Neither map is
		// cleared for this name first, so an old error can sit beside a new success, and a failure
		// keeps any earlier info.
		try {
			// attempt to parse the plugin and register the info
			FieldPluginInfo fieldPluginInfo = parseFieldPlugin(fieldPluginName, fileIO, attachmentHandler);
			// Stored under the registration name, not the manifest's "name". Any earlier entry
			// under that name is replaced.
			fieldPlugins.put(fieldPluginName, fieldPluginInfo);
		} catch (Exception ioe) {
			// put any errors in the error queue
			fieldPluginErrors.put(fieldPluginName, ioe);
		}
	}

	/**
	 * Validates the plug-in attachment. This is merely a wrapper to
	 * {@link FieldPluginsManager#parseFieldPlugin(String, InputStream, FieldPluginAttachmentHandler)}
	 * without an {@link FieldPluginAttachmentHandler}.
	 *
	 * @param fieldPluginName
	 *            The plug-in name (without the suffix).
	 * @param fileIO
	 *            The contents of the field plug-in.
	 * @return The plug-in information if no error, otherwise an exception.
	 * @throws IOException
	 *             If the plug-in is invalid.
	 */
	public FieldPluginInfo validateFieldPlugin(String fieldPluginName, InputStream fileIO)
			throws IOException {
		// With no handler, no attachment is passed on, but every check still runs and the stream
		// is consumed and closed.
		return parseFieldPlugin(fieldPluginName, fileIO, null);
	}

}
