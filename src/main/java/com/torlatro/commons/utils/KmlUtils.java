/*
 * Flattens a kxml2 element tree into an ordered map from leaf element name to its text.
 * extractValues starts the recursion in addToMap. addToMap uses getChildElements, isGroupElement,
 * findElementList and getSubmissionValue to tell groups from leaves and to number repeated groups.
 */
package com.torlatro.commons.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class KmlUtils
	{
	private static void addToMap(Element rootElement, Map<String, String> map, Collection<String> includedNames, boolean appendSuffix, Integer... indexes)
		{
		// The suffix is computed on entry because the caller goes on to overwrite the last slot of
		// this same indexes array for the next sibling.
		String indexSuffix = indexes != null && indexes.length > 0 ? "_" + StringUtils.join(indexes, "_") : "";

		List<Element> childElements = getChildElements(rootElement);

		for (Element entry : childElements)
			{
			String name = entry.getName();

			if (isGroupElement(entry))
				{
				// Groups named in includedNames are treated as repeats: every sibling with that
				// name is visited with its 1-based position appended. Two "child" groups each
				// holding "age" yield "age_1" and "age_2", and a repeat nested in the first gives
				// keys such as "x_1_1" and "x_1_2".
				if (SharedUtils.isIncluded(name, includedNames))
					{
					List<Element> elementList = findElementList(rootElement, name);

					int arrayLength = indexes == null ? 0 : indexes.length;

					Integer[] newIndexes = new Integer[arrayLength + 1];

					if (arrayLength > 0)
						{
						System.arraycopy(indexes, 0, newIndexes, 0, indexes.length);
						}

					int index = 1;
					for (Element repeatable : elementList)
						{
						newIndexes[arrayLength] = index;

						addToMap(repeatable, map, includedNames, true, newIndexes);

						index++;
						}
					}
				else
					{
					// not preserved in map, but further drilling down
					addToMap(entry, map, includedNames, appendSuffix, indexes);
					}
				}
			else
				{
				// An element with no child elements is a leaf. One without any text is stored as
				// "", and a later leaf with the same final key overwrites the earlier value.
				String value = getSubmissionValue(entry);

				value = value == null ? "" : value;

				if (appendSuffix)
					{
					name += indexSuffix;
					}

				map.put(name, value);
				}
			}
		}

	public static Map<String, String> extractValues(Element rootElement, Collection<String> includedNames)
		{
		Map<String, String> map = new LinkedHashMap<String, String>();

		addToMap(rootElement, map, includedNames, false);

		return map;
		}

	public static List<Element> findElementList(Element rootElement, String name)
		{
		List<Element> elementList = new ArrayList<Element>();

		int repeatableCount = rootElement.getChildCount();

		for (int r = 0; r < repeatableCount; ++r)
			{
			if (rootElement.getType(r) == Node.ELEMENT)
				{
				Element repeatableElement = rootElement.getElement(r);

				if (name.equals(repeatableElement.getName()))
					{
					elementList.add(repeatableElement);
					}
				}
			}

		return elementList;
		}

	public static List<Element> getChildElements(Element rootElement)
		{
		List<Element> elementList = new ArrayList<Element>();

		int childCount = rootElement.getChildCount();

		for (int i = 0; i < childCount; ++i)
			{
			if (rootElement.getType(i) == Node.ELEMENT)
				{
				elementList.add(rootElement.getElement(i));
				}
			}

		return elementList;
		}

	/**
	 * Joins only the element's direct text nodes, ignoring nested elements. Returns null for a
	 * null element or when no text is found.
	 */
	public static String getSubmissionValue(Element element)
		{
		if (element == null)
			{
			return null;
			}

		StringBuilder builder = new StringBuilder();
		int childCount = element.getChildCount();

		for (int i = 0; i < childCount; ++i)
			{
			if (element.getType(i) == Node.TEXT)
				{
				builder.append(element.getText(i));
				}
			}

		return builder.length() > 0 ? builder.toString() : null;
		}

	/**
	 * Checks if the element has children elements (children nodes of type ELEMENT)
	 * 
	 * @param rootElement
	 *            the element to be checked
	 * @return true if there is at least one child node of type ELEMENT. Children nodes of other types are ignored.
	 */
	public static boolean isGroupElement(Element rootElement)
		{
		int total = rootElement.getChildCount();

		for (int i = 0; i < total; ++i)
			{
			if (rootElement.getType(i) == Node.ELEMENT)
				{
				return true;
				}
			}

		return false;
		}
	}
