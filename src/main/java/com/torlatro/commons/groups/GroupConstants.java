/*
 * Names of the XML elements and tags for groups: the groups list, a single group, and its id,
 * title, ordinal and parent group id.
 */
package com.torlatro.commons.groups;

public class GroupConstants
{
	public static final String XML_GROUPS_ELEMENT = "groups";
	public static final String XML_GROUP_ELEMENT = "group";
	public static final String XML_GROUP_ID_TAG = "groupId";
	public static final String XML_GROUP_TITLE_TAG = "title";
	public static final String XML_ORDINAL_TAG = "ordinal";
	public static final String XML_PARENT_GROUP_ID_TAG = "parentGroupId";
}
