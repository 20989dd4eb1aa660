/*
 * Walks submission XML DOM trees and flattens field values into three shapes. The long format is a
 * nested map with lists for repeat groups, the wide format is a flat map fed through a
 * WideFormatDataHandler, and the third is a GroupDataHolder tree. Each public entry point can
 * first switch to a publishableFields child and converts caller-supplied override values with
 * SharedUtils.convertToLongFormat. It then recurses through child elements: an element with
 * element children is a group, and any other element is a leaf field. A leaf takes its override,
 * looked up by name plus repetition index suffix, or else its own text.
 */
package com.torlatro.commons.utils;

import com.torlatro.commons.data.GroupDataHolder;
import com.torlatro.commons.forms.client.FieldInfoUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtils {

    /**
     * Groups named in includedFields are treated as repeats and become lists of child maps. Other
     * groups are flattened into the current map, and leaves are stored under their bare name.
     */
    @SuppressWarnings("unchecked")
    private static void addToMapLongFormat(Element rootNode, String formName, Map<String, Object> jsonObject,
            Collection<String> includedFields, Collection<String> binaryFields, Collection<String> onlyIncludeFieldNames,
            Map<String, String> newValues, PropertiesAdvisor propertiesAdviser, boolean isRepeat, Integer... indices) {

        // The suffix joins the repetition numbers: indices [2, 1] give "_2_1", so a field "age"
        // inside the first inner instance of the second outer instance is overridden by key
        // "age_2_1".
        String indexSuffix = indices != null && indices.length > 0 ? "_" + StringUtils.join(indices, "_") : "";

        for (Element childNode : getChildElements(rootNode)) {
            String fieldName = getSimpleName(childNode);

            if (isGroupElement(childNode)) {
                if (SharedUtils.isIncluded(fieldName, includedFields)) {
                    // Each sibling instance of the repeat reaches this branch again and rebuilds
                    // the list, replacing the earlier one under the same key, so the final list
                    // still holds every instance once.
                    List<Element> childNodes = findElementList(rootNode, fieldName);

                    List<Object> childObjects = new ArrayList<Object>();
                    jsonObject.put(fieldName, childObjects);

                    int oldLength = (indices == null ? 0 : indices.length);
                    // One array slot is added for this level and reused across iterations; each
                    // recursive call builds its suffix from it before the next iteration
                    // overwrites the last slot.
                    Integer[] newIndices = new Integer[oldLength + 1];
                    if (oldLength > 0) {
                        System.arraycopy(indices, 0, newIndices, 0, indices.length);
                    }
                    // Repetitions are numbered from 1, so the first instance gets suffix "_1".
                    int repetition = 1;
                    for (Element repeatNode : childNodes) {
                        Map<String, Object> childObject = new HashMap<String, Object>();
                        newIndices[oldLength] = repetition;
                        addToMapLongFormat(repeatNode, formName, childObject, includedFields, binaryFields,
                                onlyIncludeFieldNames, newValues, propertiesAdviser, true, newIndices);
                        repetition++;

                        childObjects.add(childObject);
                    }
                } else {
                    addToMapLongFormat(childNode, formName, jsonObject, includedFields, binaryFields, onlyIncludeFieldNames,
                            newValues, propertiesAdviser, isRepeat, indices);
                }
            } else {
                // A null or empty name filter includes every leaf; the filter is not applied to
                // group names.
                if (onlyIncludeFieldNames == null || onlyIncludeFieldNames.isEmpty() || onlyIncludeFieldNames.contains(fieldName)) {
                    // Outside any repeat the key is the bare name, so overrides for top-level
                    // fields use plain names.
                    String fieldKey = isRepeat ? fieldName + indexSuffix : fieldName;
                    Object fieldValue = null;

                    // An override wins even when its value is null, which then ends up as an empty
                    // string.
                    if (newValues != null && newValues.containsKey(fieldKey)) {
                        fieldValue = newValues.get(fieldKey);
                    } else {
                        fieldValue = getSubmissionValue(childNode);
                    }

                    if (fieldValue == null) {
                        fieldValue = "";
                    }

                    // A non-blank binary field is replaced by whatever the advisor returns, so map
                    // values are not always strings.
                    if (StringUtils.isNotBlank((String) fieldValue) && SharedUtils.isIncluded(fieldName, binaryFields)) {
                        fieldValue = propertiesAdviser.getBinaryFieldProperties(formName, fieldName, (String) fieldValue);
                    }

                    // Inside a repeat each instance has its own map, so the bare name is enough;
                    // at the same level a later leaf with the same name overwrites an earlier one.
                    jsonObject.put(fieldName, fieldValue);
                }
            }
        }
    }

    /**
     * Uses the same traversal as the long format but sends each leaf to the handler with its
     * suffixed key. It has no leaf name filter and no binary handling.
     */
    private static <T> void addToMapWideFormat(Element node, String formName, Collection<String> includedFields, Map<String, String> newValues,
            WideFormatDataHandler wideFormatDataHandler, boolean isRepeat, Integer... indices) {

        String indexSuffix = indices != null && indices.length > 0 ? "_" + StringUtils.join(indices, "_") : "";

        for (Element childNode : getChildElements(node)) {
            String fieldName = getSimpleName(childNode);

            if (isGroupElement(childNode)) {
                if (SharedUtils.isIncluded(fieldName, includedFields)) {
                    List<Element> childNodes = findElementList(node, fieldName);

                    int oldLength = (indices == null ? 0 : indices.length);
                    Integer[] newIndices = new Integer[oldLength + 1];
                    if (oldLength > 0) {
                        System.arraycopy(indices, 0, newIndices, 0, indices.length);
                    }
                    int repetition = 1;
                    for (Element repeatNode : childNodes) {
                        newIndices[oldLength] = repetition;
                        addToMapWideFormat(repeatNode, formName, includedFields, newValues, wideFormatDataHandler, true, newIndices);
                        repetition++;
                    }
                } else {
                    addToMapWideFormat(childNode, formName, includedFields, newValues, wideFormatDataHandler, isRepeat, indices);
                }
            } else {
                // The suffixed key, such as "age_1", is passed as the reference, which the default
                // handler uses as its map key so that repeat instances do not collide.
                String fieldKey = isRepeat ? fieldName + indexSuffix : fieldName;
                String fieldValue = newValues != null && newValues.containsKey(fieldKey) ? newValues.get(fieldKey) : getSubmissionValue(childNode);
                if (fieldValue == null) {
                    fieldValue = "";
                }

                wideFormatDataHandler.handleFieldValue(formName, fieldName, fieldKey, fieldValue);
            }
        }
    }

    /**
     * Builds the nested long-format map; if only publishable fields are asked for and the
     * publishableFields element is absent, an empty map is returned.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> asMapLongFormat(Element rootElement, String formName, boolean publishableFieldsOnly,
            Collection<String> includedFields, Collection<String> binaryFields, Collection<String> onlyIncludeFieldNames,
            Map<String, String> newValuesBaseFormat, PropertiesAdvisor propertiesAdviser) {

        Element root = rootElement;

        if (publishableFieldsOnly) {
            root = findPublishableElementsDocument(root);
            if (root == null) {
                return new LinkedHashMap<String, Object>();
            }
        }

        // Overrides are converted once before traversal so that leaf lookups can match suffixed
        // keys.
        Map<String, String> newValues = SharedUtils.convertToLongFormat(newValuesBaseFormat, includedFields);

        Map<String, Object> jsonObject = new LinkedHashMap<String, Object>();
        // The empty varargs array gives an empty suffix at the top level.
        addToMapLongFormat(root, formName, jsonObject, includedFields, binaryFields, onlyIncludeFieldNames, newValues, propertiesAdviser, false);
        return jsonObject;
    }

    /**
     * Collects the tag names of every element ancestor of the node except those whose simple name
     * equals rootName; the document node is not an Element and is skipped.
     */
    private static Set<String> extractGroups(Node node, String rootName) {
        Set<String> elements = new HashSet<String>();

        Node parentNode = node;
        while ((parentNode = parentNode.getParentNode()) != null) {
            if (parentNode instanceof Element && !getSimpleName((Element) parentNode).equals(rootName)) {
                elements.add(parentNode.getNodeName());
            }
        }

        return elements;
    }

    /**
     * Builds a GroupDataHolder tree. Included groups are descended only if their name is in the
     * groups set, and become repeat instances. Other groups become simple groups, and leaves
     * become simple form fields.
     */
    private static void extractValuesFromGroup(Element rootNode, Collection<String> includedFields, Set<String> groups,
            Map<String, String> baseFormatValues, GroupDataHolder rootNodeHolder, boolean isRepeat, Integer... indices) {

        String indexSuffix = indices != null && indices.length > 0 ? "_" + StringUtils.join(indices, "_") : "";

        Set<String> checkedRepeatGroupFields = new HashSet<String>();

        for (Element childNode : getChildElements(rootNode)) {
            String fieldName = getSimpleName(childNode);

            if (isGroupElement(childNode)) {
                if (SharedUtils.isIncluded(fieldName, includedFields)) {
                    // Included group names that are not ancestors of the first rootName element
                    // are skipped together with all their fields.
                    if (!groups.contains(fieldName)) {
                        // This field is not relevant. It's not a repeat group.
                        continue;
                    }

                    // All same-named siblings are handled at the first encounter, so later
                    // siblings with that name would otherwise add duplicate instances.
                    if (checkedRepeatGroupFields.contains(fieldName)) {
                        // We already got the values for this repeat group field.
                        continue;
                    }

                    List<Element> childNodes = findElementList(rootNode, fieldName);

                    int oldLength = (indices == null ? 0 : indices.length);
                    Integer[] newIndices = new Integer[oldLength + 1];
                    if (oldLength > 0) {
                        System.arraycopy(indices, 0, newIndices, 0, indices.length);
                    }

                    int repetition = 1;
                    for (Element repeatNode : childNodes) {
                        newIndices[oldLength] = repetition;

                        GroupDataHolder childObject = rootNodeHolder.addRepeatInstance(fieldName);

                        extractValuesFromGroup(repeatNode, includedFields, groups, baseFormatValues, childObject, true, newIndices);
                        repetition++;
                    }

                    checkedRepeatGroupFields.add(fieldName);
                } else {
                    GroupDataHolder childObject = rootNodeHolder.addSimpleGroup(fieldName);

                    // A simple group passes the current repeat state and indices down unchanged,
                    // so leaves inside it keep their enclosing suffix.
                    extractValuesFromGroup(childNode, includedFields, groups, baseFormatValues, childObject, isRepeat, indices);
                }
            } else {
                String fieldKey = isRepeat ? fieldName + indexSuffix : fieldName;
                String fieldValue = null;

                if (baseFormatValues != null && baseFormatValues.containsKey(fieldKey)) {
                    fieldValue = baseFormatValues.get(fieldKey);
                } else {
                    fieldValue = getSubmissionValue(childNode);
                }

                if (fieldValue == null) {
                    fieldValue = "";
                }

                rootNodeHolder.addSimpleFormField(fieldName, fieldValue);
            }
        }
    }

    /**
     * Returns an empty holder when publishable fields are requested but the publishableFields
     * element is absent.
     */
    public static GroupDataHolder extractValuesLongFormat(Element rootElement, boolean publishableFieldsOnly, Collection<String> includedFields,
            String rootName, Map<String, String> newValuesBaseFormat) {

        // Taken from the original element before any switch to the publishable child.
        String rootSimpleName = getSimpleName(rootElement);

        Element root = rootElement;

        if (publishableFieldsOnly) {
            root = findPublishableElementsDocument(root);
            if (root == null) {
                return new GroupDataHolder();
            }
        }

        Map<String, String> baseFormatValues = SharedUtils.convertToLongFormat(newValuesBaseFormat, includedFields);

        GroupDataHolder rootNodeHolder = new GroupDataHolder();

        // getElementsByTagName searches all descendants in document order, and only the first
        // match is used to derive the group set.
        NodeList nl = root.getElementsByTagName(FieldInfoUtils.asBase(rootName));
        // Check for emptiness to prevent evaluation issues.
        if (nl.getLength() == 0) {
            return rootNodeHolder;
        }
        Node element = nl.item(0);

        // Get a set of all groups that this submission contains (excluding the
        // cases where there's only one instance of a group -- i.e. there are no
        // nested groups -- and excluding the root group). The point is that we
        // just need to exclude the fields that are NOT relevant for this
        // instance(which can happen if the fields is inside a nested repeat
        // group which has only one instance).
        Set<String> groups = extractGroups(element, rootSimpleName);

        // Traversal starts from the chosen root, not from the matched element; that element only
        // decides which groups are relevant.
        extractValuesFromGroup(root, includedFields, groups, baseFormatValues, rootNodeHolder, false);
        return rootNodeHolder;
    }

    public static Map<String, String> extractValuesWideFormat(Element rootElement, String formName, boolean publishableFieldsOnly,
            Collection<String> includedFields, Map<String, String> newValuesBaseFormat) {
        // Each call gets a fresh default handler, so results never carry over between calls.
        return extractValuesWideFormat(rootElement, formName, publishableFieldsOnly, includedFields, newValuesBaseFormat,
                new WideFormatDataHandlerImpl());
    }

    public static Map<String, String> extractValuesWideFormat(Element rootElement, String formName, boolean publishableFieldsOnly,
            Collection<String> includedFields, Map<String, String> newValuesBaseFormat, WideFormatDataHandler wideFormatDataHandler) {
        Element root = rootElement;

        if (publishableFieldsOnly) {
            root = findPublishableElementsDocument(root);
            if (root == null) {
                return new LinkedHashMap<String, String>();
            }
        }

        Map<String, String> baseFormatValues = SharedUtils.convertToLongFormat(newValuesBaseFormat, includedFields);

        addToMapWideFormat(root, formName, includedFields, baseFormatValues, wideFormatDataHandler, false);

        // With the default handler this is its live map; a handler reused across calls keeps
        // adding to the same values.
        return wideFormatDataHandler.getValues();
    }

    /**
     * Checks direct children only and returns the first one whose name matches after the prefix up
     * to the first colon is dropped; a null root yields null.
     */
    public static Element findElement(Element rootElement, String elementName) {
        if (rootElement == null) {
            return null;
        }

        NodeList nl = rootElement.getChildNodes();
        for (int x = 0; x < nl.getLength(); ++x) {
            Node childNode = nl.item(x);
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) childNode;
                String name = element.getTagName();
                if (name.contains(":")) {
                    name = name.substring(name.indexOf(":") + 1);
                }
                if (name.equals(elementName)) {
                    return element;
                }
            }
        }

        return null;
    }

    /**
     * Returns every direct child with the matching simple name, in document order; a null root
     * yields an immutable empty list.
     */
    public static List<Element> findElementList(Element rootElement, String elementName) {
        if (rootElement == null) {
            return Collections.emptyList();
        }

        List<Element> elements = new ArrayList<Element>();

        NodeList nl = rootElement.getChildNodes();
        for (int x = 0; x < nl.getLength(); ++x) {
            Node childNode = nl.item(x);
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) childNode;
                String name = getSimpleName(element);
                if (name.equals(elementName)) {
                    elements.add(element);
                }
            }
        }

        return elements;
    }

    /**
     * Compares the full node name, so the element is found only under the unprefixed name and only
     * as a direct child; returns null otherwise.
     */
    public static Element findPublishableElementsDocument(Element rootElement) {
        NodeList nl = rootElement.getChildNodes();
        int length = nl.getLength();
        for (int i = 0; i < length; i++) {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("publishableFields")) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * Returns direct element children in document order, skipping text, comments and other node
     * types.
     */
    public static List<Element> getChildElements(Element rootElement) {
        List<Element> elements = new ArrayList<Element>();

        NodeList nl = rootElement.getChildNodes();
        int length = nl.getLength();
        for (int i = 0; i < length; i++) {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) node);
            }
        }

        return elements;
    }

    /**
     * Drops everything up to the first colon: "ns:age" becomes "age".
     */
    public static String getSimpleName(Element rootElement) {
        String simpleName = rootElement.getTagName();
        if (simpleName.contains(":")) {
            simpleName = simpleName.substring(simpleName.indexOf(":") + 1);
        }
        return simpleName;
    }

    /**
     * Concatenates direct text-node children without trimming. Any element child means the node is
     * not a leaf, so null is returned.
     */
    public static String getSubmissionValue(Element childNode) {
        if (childNode == null) {
            return null;
        }

        StringBuilder sb = null;
        NodeList nl = childNode.getChildNodes();
        for (int x = 0; x < nl.getLength(); ++x) {
            Node inode = nl.item(x);
            // CDATA sections are a separate node type and are not counted.
            if (inode.getNodeType() == Node.TEXT_NODE) {
                if (sb == null) {
                    sb = new StringBuilder();
                }
                sb.append(inode.getNodeValue());
            } else if (inode.getNodeType() == Node.ELEMENT_NODE) {
                // This must be a repeat. Just return null.
                return null;
            }
        }

        // An element with no text gives null rather than an empty string; callers turn that into
        // "".
        return sb != null && sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * An element counts as a group as soon as it has one element child; an empty element is a
     * leaf.
     */
    private static boolean isGroupElement(Element rootNode) {
        NodeList nl = rootNode.getChildNodes();
        int length = nl.getLength();
        for (int i = 0; i < length; i++) {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove the XML tag from the text to build a proper XML document.
     *
     * @param text
     *            Text.
     * @param tagName
     *            XML tag name.
     * @return Text without the tag; if no tags, it returns the original text.
     */
    public static String removeTag(String text, String tagName) {
        // Matches only the exact tag with no attributes, and the last start and end tags are used:
        // "a<x>b</x>c" with tag "x" becomes "ac", so the enclosed content is dropped too.
        String startTag = "<" + tagName + ">";
        String endTag = "</" + tagName + ">";

        if (text != null && text.contains(startTag) && text.contains(endTag)) {
            String part1 = text.substring(0, text.lastIndexOf(startTag));
            String part2 = text.substring(text.lastIndexOf(endTag) + endTag.length());
            return part1 + part2;
        }
        return text;
    }
}
