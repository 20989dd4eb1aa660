/*
 * String helpers that split text into trimmed, non-empty parts and detect test-prefixed form
 * titles.
 */
package com.torlatro.commons.utils.client;

import java.util.ArrayList;
import java.util.List;

public class CommonUtils {

	public static List<String> getSeparatedValues(String text, String separator) {
		ArrayList<String> values = new ArrayList();
		// separator is a regular expression; " a, ,b " with "," gives [a, b].
		String[] parts = text.trim().split(separator);
		for (String part : parts) {
			String val = part.trim();
			if (val.length() <= 0)
				continue;
			values.add(val);
		}
		return values;
	}

	public static boolean isTestForm(String formTitle)
	{
		boolean val = false;
		// True when the title starts with "TEST" plus a hyphen, en dash or em dash, with or
		// without one space; case-sensitive.
		if (formTitle == null)
			val = false;
		else if (formTitle.startsWith("TEST -"))
			val = true;
		else if (formTitle.startsWith("TEST-"))
			val = true;
		else if (formTitle.startsWith("TEST \u2013"))
			val = true;
		else if (formTitle.startsWith("TEST\u2013"))
			val = true;
		else if (formTitle.startsWith("TEST \u2014"))
			val = true;
		else if (formTitle.startsWith("TEST\u2014"))
			val = true;
		return val;
	}
}
