package com.torlatro.collect.common.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.lang3.StringUtils;

public class BaseUtils {

	public static final String TORLATRO_COM_DOMAIN = ".torlatro.com";

	/**
	 * Finds the first file matching the given filename pattern in a given directory (in the same directory, not in
	 * sub-directories).
	 */
	public static File findFirst(File directory, final Pattern filenamePattern) {
		if (directory == null) {
			return null;
		}

		File[] files = directory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filenamePattern.matcher(filename).matches();
			}
		});
		if (files != null && files.length > 0) {
			return files[0];
		} else {
			return null;
		}
	}

	/**
	 * Sort a map by value.
	 *
	 * @param map
	 *            Map to sort.
	 * @return A sorted map.
	 */
	public static <K, V extends Comparable<V>> Map<K, V> sortByValue(Map<K, V> map) {
		return sortByValue(map, null);
	}

	/**
	 * Sort a map by value.
	 *
	 * @param map
	 *            Map to sort.
	 * @param comparator
	 *            Comparator to use to compare values. If comparator is null then the default comparator for class V is
	 *            used.
	 * @return A sorted map.
	 */
	public static <K, V extends Comparable<V>> Map<K, V> sortByValue(Map<K, V> map, final Comparator<V> comparator) {
		List<Entry<K, V>> list = new LinkedList<>(map.entrySet());
		Collections.sort(list, new Comparator<Entry<K, V>>() {
			@Override
			public int compare(Entry<K, V> o1, Entry<K, V> o2) {
				if (comparator == null) {
					return (o1.getValue()).compareTo(o2.getValue());
				} else {
					return comparator.compare(o1.getValue(), o2.getValue());
				}
			}
		});

		// convert sorted map back to a Map
		return convertToMap(list);
	}

	/**
	 * Sort a map by key.
	 *
	 * @param map
	 *            Map to sort.
	 * @return A sorted map.
	 */
	public static <K extends Comparable<K>, V> Map<K, V> sortByKey(Map<K, V> map) {
		List<Entry<K, V>> list = new LinkedList<>(map.entrySet());

		Collections.sort(list, new Comparator<Entry<K, V>>() {
			@Override
			public int compare(Entry<K, V> o1, Entry<K, V> o2) {
				return (o1.getKey()).compareTo(o2.getKey());
			}
		});

		// convert sorted map back to a Map
		return convertToMap(list);
	}

	private static <K, V> Map<K, V> convertToMap(List<Entry<K, V>> list) {
		Map<K, V> result = new LinkedHashMap<>();
		for (Entry<K, V> entry : list) {
			result.put(entry.getKey(), entry.getValue());
		}

		return result;
	}

	/**
	 * Inserts a specified string into a string and at a specified position.
	 */
	public static String insertText(String originalText, String toInsert, int position) {
		String s1 = originalText.substring(0, position);
		String s2 = originalText.substring(position,originalText.length());
		return s1 + toInsert + s2;
	}

	public static boolean isVersionNewer(String serverVersion, String currentVersion) throws NumberFormatException {
		if (StringUtils.isBlank(serverVersion) || StringUtils.isBlank(currentVersion)) {
			return false;
		}

		// remove "v" prefix
		if (serverVersion.startsWith("v")) {
			serverVersion = serverVersion.substring(1);
		}
		if (currentVersion.startsWith("v")) {
			currentVersion = currentVersion.substring(1);
		}

		String[] serverParts = serverVersion.split("\\.");
		String[] currentParts = currentVersion.split("\\.");
		for (int i = 0; i < Math.max(serverParts.length, currentParts.length); i++) {
			long serverPart = i < serverParts.length ? Long.parseLong(serverParts[i].trim()) : 0;
			long currentPart = i < currentParts.length ? Long.parseLong(currentParts[i].trim()) : 0;
			if (serverPart != currentPart) {
				return serverPart > currentPart;
			}
		}

		return false;
	}

	/**
	 * Converts Semantic Versioning string to float
	 */
	public static String convertToFloat(String version) {
		while (StringUtils.countMatches(version, ".") > 1) {
			int lastOccurrence = version.lastIndexOf(".");
			version = version.substring(0, lastOccurrence) + version.substring(lastOccurrence + 1);
		}

		return version;
	}

	/**
	 * Checks that the exception is a {@link java.lang.IllegalArgumentException} as a result of an invalid DST date
	 * (i.e. 'Illegal instant due to time zone offset transition...').
	 *
	 * @param e
	 *            exception to test
	 * @return true if a DST date exception was found
	 */
	public static boolean isInvalidDSTDateException(Exception e) {
		return e != null && e instanceof IllegalArgumentException && e.getMessage() != null
				&& e.getMessage().contains("Illegal instant due to time zone offset transition");
	}

	/**
	 * Converts a double value to a plain string with an upper limit on decimal place digits.
	 * @param numberToFormat the number to format
	 * @param maximumFractionDigits the upper limit for number of decimal places
	 * @return a string representation of the number rounded half up to at most the given number of decimal places
	 */
	public static String formatNumber(double numberToFormat, final int maximumFractionDigits) {
		if (Double.isNaN(numberToFormat)) {
			return "";
		} else if (Double.isInfinite(numberToFormat)) {
			return "infinity";
		} else {
			if (numberToFormat == 0) {
				return "0"; // needed so that negative zeros (-0) are also returned as "0"
			}

			return new BigDecimal(numberToFormat).setScale(maximumFractionDigits, RoundingMode.HALF_UP)
					.stripTrailingZeros()
					.toPlainString();
		}
	}

	/**
	 * Returns the encrypted instance upload folder for a given unencrypted instance folder (should correspond to
	 * the instance folder's parent folder)
	 * @param originalSubmissionFolder the unencrypted submission folder
	 * @return the encrypted submission folder
	 */
	public static File getEncryptedSubmissionFolder(File originalSubmissionFolder) {
		return new File(originalSubmissionFolder.getParentFile(), "encrypted");
	}

	public static void deleteFilesOnlySilently(File folder) {
		File[] files = folder.listFiles((FileFilter) FileFileFilter.FILE);
		if (files != null) {
			for (File file : files) {
				if (!file.delete()) {
					System.err.println("Error deleting file " + file.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Remove duplicate strings from a list, keeping the order of first occurrence.
	 *
	 * @param list a list of strings to be turned into a de-duplicated list
	 * @return the de-duplicated list
	 */
	public static List<String> noDuplicates(List<String> list) {
		List<String> workingList = new ArrayList<>();

		for (String s : list) {
			if (!workingList.contains(s)) {
				workingList.add(s);
			}
		}

		return workingList;
	}

	/**
	 * Returns milliseconds for a given number of days
	 */
	public static long toMillis(int numDays) {
		return numDays * (24 * 60 * 60 * 1000L);
	}
}
