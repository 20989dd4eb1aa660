package com.torlatro.commons.utils;

import java.util.regex.Pattern;

/**
 * Some common utility methods for display of HTML text
 * 
 */
public class HTMLDisplayUtils
	{
	private static final Pattern PATTERN_SCRIPT_TAGS = Pattern.compile("(?i)<script([\\s\\S]+?)</[ ]*script>");

	/**
	 * Any <p>, <br>, <br/> or <table> tag, matched after lowercasing, marks the text as HTML. Its
	 * newlines are then left as they are.
	 */
	private static final Pattern PATTERN_TAGS_TO_DISPLAY_HTML_DIRECTLY = Pattern.compile("<(p|br|table)[\\s]*(/)?[\\s]*>");

	/**
	 * Can be used to display in a webview or remove script if necessary. Will also add {@code <br/>} elements where there are simple newline characters.
	 * 
	 * @param htmlStr
	 *            may be null
	 * @return empty string if input parameter is {@code null}
	 */
	public static String getDisplayableHTML(String htmlStr)
		{
		String result;
		if (htmlStr == null)
			{
			result = "";
			}
		else if (PATTERN_TAGS_TO_DISPLAY_HTML_DIRECTLY.matcher(htmlStr.toLowerCase()).find())
			{
			result = htmlStr;
			}
		else
			{
			result = htmlStr.replaceAll("\n", "<br/>");
			}
		// Script blocks are removed in both branches. The match is case-insensitive and lazy, so
		// each block is cut separately.
		return PATTERN_SCRIPT_TAGS.matcher(result).replaceAll("");
		}

	}
