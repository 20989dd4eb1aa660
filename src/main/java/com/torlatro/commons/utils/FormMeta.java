/*
 * Holds a form's metadata both as typed fields and as a string map that preserves insertion order.
 * Only the title is linked between the two views: the map's get and put route the "title" key
 * through the field, while id, version, group id and the rest live only in fields.
 */
package com.torlatro.commons.utils;

import java.util.LinkedHashMap;

public class FormMeta extends LinkedHashMap<String, String>
	{
	private static final long serialVersionUID = -7382005168139983569L;

	public static final String TITLE_KEY = "title";

	private String base64RsaPubliKey;

	private int groupId;

	private String id;

	private float ordinal;

	private String submissionUri;

	private String title;

	private String version;

	/**
	 * Answers "title" from the field, so after setTitle alone get("title") sees the new value even
	 * though the map entry, iteration and containsKey do not.
	 */
	@Override
	public String get(Object key)
		{
		if (TITLE_KEY.equals(key))
			{
			return getTitle();
			}
		return super.get(key);
		}

	public String getBase64RsaPubliKey()
		{
		return base64RsaPubliKey;
		}

	public int getGroupId()
		{
		return groupId;
		}

	public String getId()
		{
		return id;
		}

	public float getOrdinal()
		{
		return ordinal;
		}

	public String getSubmissionUri()
		{
		return submissionUri;
		}

	public String getTitle()
		{
		return title;
		}

	public String getVersion()
		{
		return version;
		}

	/**
	 * Keeps the title field in step and still stores the entry, so the title appears when the map
	 * is iterated.
	 */
	@Override
	public String put(String key, String value)
		{
		if (TITLE_KEY.equals(key))
			{
			setTitle(value);
			}
		return super.put(key, value);
		}

	/**
	 * @param publicKey
	 *            the publicKey to set
	 */
	public void setBase64RsaPubliKey(String publicKey)
		{
		this.base64RsaPubliKey = publicKey;
		}

	/**
	 * @param groupId
	 *            the groupId to set
	 */
	public void setGroupId(int groupId)
		{
		this.groupId = groupId;
		}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id)
		{
		this.id = id;
		}

	public void setOrdinal(float value)
		{
		this.ordinal = value;
		}

	/**
	 * @param submissionUri
	 *            the submissionUri to set
	 */
	public void setSubmissionUri(String submissionUri)
		{
		this.submissionUri = submissionUri;
		}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title)
		{
		this.title = title;
		}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(String version)
		{
		this.version = version;
		}

	}
