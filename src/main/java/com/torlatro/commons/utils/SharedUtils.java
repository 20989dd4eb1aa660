package com.torlatro.commons.utils;

import com.torlatro.commons.forms.client.FieldInfoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.elrovex.core.model.FormIndex;

/**
 * Small helpers shared by the library and the app.
 */
public final class SharedUtils {

	/**
	 * A search(...) call in an appearance; the engine companion's pattern.
	 */
	public static final Pattern SEARCH_FUNCTION_REGEX = com.torlatro.elrovex.util.Utils.SEARCH_FUNCTION_REGEX;

	private static final Pattern INSTANCE_STEP = Pattern.compile("(.*?)(?:\\[(\\d+)\\])?");

	/**
	 * Bytes as gigabytes (1024^3 bytes).
	 */
	public static double asGB(long bytes) {
		return bytes / (1024d * 1024d * 1024d);
	}

	/**
	 * Turns override values keyed by instance path ("/data/household[2]/member[1]/age") into the
	 * long-format keys of the submission walk ("age_2_1"): each included (repeat) group on the path
	 * adds its instance number, 1 when the path gives none. A key without a slash is kept as it is.
	 * A null map gives an empty one.
	 */
	public static Map<String, String> convertToLongFormat(Map<String, String> baseFormatValues, Collection<String> includedFields) {
		Map<String, String> ret = new LinkedHashMap<String, String>();
		if (baseFormatValues == null) {
			return ret;
		}
		for (Map.Entry<String, String> entry : baseFormatValues.entrySet()) {
			String[] steps = StringUtils.split(entry.getKey(), '/');
			StringBuilder key = new StringBuilder(steps.length == 0 ? "" : steps[steps.length - 1]);
			for (int i = 0; i < steps.length - 1; i++) {
				Matcher m = INSTANCE_STEP.matcher(steps[i]);
				if (m.matches() && isIncluded(m.group(1), includedFields)) {
					key.append('_').append(m.group(2) != null ? m.group(2) : "1");
				}
			}
			ret.put(key.toString(), entry.getValue());
		}
		return ret;
	}

	/**
	 * The stack trace, HTML-escaped, one line per &lt;br/&gt;.
	 */
	public static String getFullStackTraceAsHTML(Throwable e) {
		return StringEscapeUtils.escapeHtml4(ExceptionUtils.getStackTrace(e)).replaceAll("\r?\n", "<br/>\n");
	}

	/**
	 * The field's path without instance numbers, such as "/data/g/consent", as the audits name it.
	 */
	public static String getFieldNameForAuditing(FormIndex index) {
		return index.getReference().toString(false);
	}

	/**
	 * "1 value", "2 values", "0 values".
	 */
	public static String getSingularOrPluralString(int count, String singular) {
		return count + " " + singular + (count == 1 ? "" : "s");
	}

	/**
	 * True if the collection names the field, plainly or as a repeat base ("name*").
	 */
	public static boolean isIncluded(String fieldName, Collection<String> includedFields) {
		if (includedFields != null) {
			for (String included : includedFields) {
				if (included != null && FieldInfoUtils.asBase(included).equals(fieldName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Lower-case hexadecimal MD5 of the text's UTF-8 bytes.
	 */
	public static String MD5(String text) {
		return DigestUtils.md5Hex(text);
	}

	/**
	 * The addresses in a list separated by commas, semicolons or white space.
	 */
	public static List<String> separateEmailAddresses(String addresses) {
		List<String> ret = new ArrayList<String>();
		for (String address : StringUtils.split(StringUtils.defaultString(addresses), ",; \t\r\n")) {
			ret.add(address);
		}
		return ret;
	}

	/**
	 * The parts between the separators, trimmed; empty parts are dropped (null text gives none).
	 */
	public static List<String> splitTrimmed(String text, String separator) {
		List<String> ret = new ArrayList<String>();
		for (String part : StringUtils.splitByWholeSeparator(StringUtils.defaultString(text), separator)) {
			if (part.trim().length() > 0) {
				ret.add(part.trim());
			}
		}
		return ret;
	}

	/**
	 * The parts between either separator, trimmed; empty parts are dropped.
	 */
	public static List<String> splitTrimmed(String text, String separator, String otherSeparator) {
		return splitTrimmed(StringUtils.replace(text, otherSeparator, separator), separator);
	}

	/**
	 * Whether the text, trimmed, is a whole number that fits in an int ("12", "-3"); null gives false.
	 */
	public static boolean isAnInteger(String text) {
		try {
			Integer.parseInt(StringUtils.trim(text));
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Bytes as megabytes (1024^2 bytes).
	 */
	public static double toMB(long bytes) {
		return bytes / (1024d * 1024d);
	}

	/**
	 * Milliseconds as seconds: 2350 gives 2.35.
	 */
	public static double toSeconds(long millis) {
		return millis / 1000d;
	}

	/**
	 * Milliseconds as whole seconds, rounded: 2350 gives "2", 2500 gives "3".
	 */
	public static String toIntegerSecondsAsString(long millis) {
		return String.valueOf(Math.round(millis / 1000d));
	}

	/**
	 * n copies of the value, e.g. array("?", 3) gives {"?", "?", "?"} for a placeholder list.
	 */
	public static String[] array(String value, int n) {
		String[] values = new String[n];
		Arrays.fill(values, value);
		return values;
	}

	/**
	 * Whether the appearance holds the token as one of its space-separated words, ignoring case;
	 * the engine companion's test.
	 */
	public static boolean containsAppearance(String appearance, String token) {
		return com.torlatro.elrovex.util.Utils.containsAppearance(appearance, token);
	}

	/**
	 * The message of the exception, or its class name when it has none.
	 */
	public static String exceptionMessage(Throwable t) {
		return StringUtils.defaultIfBlank(t.getMessage(), t.getClass().getSimpleName());
	}

	/**
	 * A byte count for people: 1536 gives "1.5 KB", 5242880 gives "5.0 MB".
	 */
	public static String storageFormatted(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		int unit = (int) (Math.log(bytes) / Math.log(1024));
		return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
	}

}
