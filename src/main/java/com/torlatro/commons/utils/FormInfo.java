package com.torlatro.commons.utils;

import com.torlatro.commons.attachments.json.FileInfo;
import com.torlatro.commons.datasets.json.DatasetInfo;
import com.torlatro.commons.json.AttachmentsInfo;

import java.util.Iterator;
import java.util.SortedSet;

import org.apache.commons.lang3.StringUtils;

/**
 * The information about a particular version of an existing form (specified by its unique id) which can be used to determined whether the form with this version has already been downloaded to the
 * device. It can also be used for comparisons within a group of forms. In this case the equality and comparison methods should be used only with objects of this class which refer to the same form
 * id.
 * 
 */
public class FormInfo implements Comparable<FormInfo>
	{
	/**
	 * Special string used in the key if there is no available version string.
	 */
	public static final String NO_VERSION = "NO_VERSION";

	/**
	 * String which separates the variable parts of the form key.
	 */
	public static final String KEY_PARTS_SEPARATOR = "@";

	/**
	 * @param nullSafeComparable
	 *            may be null
	 * @param other
	 * @return {@code +1} if first param is {@code null}, {@code -1} if second param is {@code null} or -<tt>nullSafeComparable.compareTo(other)</tt>
	 */
	public static <T> int compareNullSafe(Comparable<T> nullSafeComparable, T other)
		{
		// Other than the null cases, this is only valid if nullSafeComparable is Comparable to the
		// runtime type of other.
		int result;
		if (nullSafeComparable == null)
			{
			result = other != null ? 1 : 0; // null is "higher" than any other object
			}
		else if (other == null)
			{
			result = -1;
			}
		else
			{
			// Negation reverses natural order, so sorting with this puts higher values first and
			// nulls last. Strings compare by character, so ("10", "9") gives 1.
			result = -1 * nullSafeComparable.compareTo(other);
			}
		return result;
		}

	/**
	 * Convenience method which returns the UI string to use for displaying the form or dataset id.
	 * 
	 * @param idTag
	 *            tag/label the UI string should use for the id apart from the value
	 * @param id
	 *            actual value of the id. May be blank.
	 * @return empty string if the value of the id string is blank, otherwise it is prefixed with the idTag
	 */
	public static String createIdStringUI(String idTag, String id)
		{
		String idStr;
		if (StringUtils.isNotBlank(id))
			{
			// Example: ("ID:", "abc") gives "ID: abc". A blank id gives "" with no tag.
			idStr = idTag + ' ' + id;
			}
		else
			{
			idStr = "";
			}
		return idStr;
		}

	/**
	 * Convenience method which can be used for creating the UI string to use for displaying the version(s) and, if non-empty, optionally has fixed text prefix
	 * 
	 * @param versionTag
	 *            an explanatory tag for the kind of version available (for example "v.") to be used if non-empty
	 * @param version
	 *            the form version (may be empty)
	 * @param dsVersionsStr
	 *            string representation of the dataset versions information. May be empty
	 * 
	 * @return {@code versionTag} followed by the non-empty parts of {@code version} and {@code dsVersionsStr}. If both are empty, returns empty string.
	 */
	public static String createVersionStringUI(String versionTag, String version, String dsVersionsStr)
		{
		String versionStr;
		// Example: ("v.", "3", "ds1") gives "v. 3 ds1". ("v.", null, "ds1") gives "v. ds1". When
		// both are blank, the result is "" with no tag.
		if (StringUtils.isBlank(dsVersionsStr))
			{ // datasets info presence overrides
				// display showing no version
			if (StringUtils.isNotBlank(version))
				{
				versionStr = version;
				}
			else
				{
				versionStr = "";
				}
			}
		else
			{
			if (StringUtils.isNotBlank(version))
				{
				versionStr = version + ' ' + dsVersionsStr;
				}
			else
				{
				versionStr = dsVersionsStr;
				}
			}
		if (StringUtils.isNotBlank(versionStr))
			{
			versionStr = versionTag + ' ' + versionStr;
			}
		else
			{
			versionStr = "";
			}
		return versionStr;
		}

	/**
	 * Creates new FormInfo based on the value of a form key
	 * 
	 * @param key
	 *            key value for the new FormInfo
	 * @return new FormInfo instance which was created based on the provided key
	 */
	public static FormInfo fromKey(String key)
		{
		// Expects at least "id@version". StringUtils.split drops empty tokens, so an id containing
		// "@" or a blank id shifts the parts. A missing second part throws
		// ArrayIndexOutOfBoundsException. The signature part is discarded, and the result has no
		// attachments info.
		String[] keyComponents = StringUtils.split(key, KEY_PARTS_SEPARATOR);
		String keyVersion = keyComponents[1];
		String formVersion = keyVersion.equals(NO_VERSION) ? null : keyVersion;
		return new FormInfo(keyComponents[0], formVersion);
		}

	/**
	 * Returns whether the value is in the form of the FormKey key which uniquely identifies the form instance.
	 * 
	 * @param str
	 *            string value to be checked
	 * @return is this string value used for forms as a unique identifier object or not
	 */
	public static boolean isFormKey(String str)
		{
		// Only checks for the separator, so any string containing "@" passes, whatever its parts
		// are.
		return StringUtils.isNotBlank(str) && str.contains(KEY_PARTS_SEPARATOR);
		}

	/**
	 * Convenience method which checks whether a form version is newer than another one
	 * 
	 * @param oneVersion
	 *            version to be checked for being more recent than the second param (can be null)
	 * @param otherVersion
	 *            the second version to be checked (can be null)
	 * @return true if the first one represents newer version than the second one, or if only the first one is null. Returns false otherwise.
	 */
	public static boolean isVersionNewer(FormInfo oneVersion, FormInfo otherVersion)
		{
		boolean result;
		// A null first argument with a non-null second counts as newer. This matches
		// compareNullSafe ranking null as higher.
		if (oneVersion == null)
			{
			result = otherVersion == null ? false : true; // non-existing versions are
			// treated as equal
			}
		else if (otherVersion == null)
			{
			result = false;
			}
		else
			{
			result = oneVersion.compareTo(otherVersion) > 0;
			}
		return result;
		}

	/**
	 * Convenience method very similar to {@link #isVersionNewer(FormInfo, FormInfo)}. whether form version is newer than another one, but in this case disregards the possibly
	 * different versions of the included datasets retaining only the comparison of the form versions themselves.
	 * 
	 * @param oneVersion
	 *            version to be checked for being more recent than the second param (can be null)
	 * @param otherVersion
	 *            the second version to be checked (can be null)
	 * @return true if oneVersion is newer than otherVersion when included datasets are not taken into account, or if only oneVersion is null. Returns false otherwise.
	 */
	public static boolean isVersionNewerExcludingDatasets(FormInfo oneVersion, FormInfo otherVersion)
		{
		boolean result;
		if (oneVersion == null)
			{
			result = otherVersion == null ? false : true; // non-existing versions are
			// treated as equal
			}
		else if (otherVersion == null)
			{
			result = false;
			}
		else
			{
			result = oneVersion.compareFormExcludingDatasets(otherVersion) > 0;
			}
		return result;
		}

	private final FormMeta formMeta;

	private final AttachmentsInfo attachmentsInfo;

	/**
	 * Computed lazily by getKey and then kept. Later changes to formMeta, which is a mutable map,
	 * do not update it.
	 */
	private String key;

	/**
	 * Full initializer constructor
	 * 
	 * @param formMeta
	 *            See {@link FormMeta}
	 * @param attachmentsInfo
	 *            See {@link AttachmentsInfo}
	 */
	public FormInfo(FormMeta formMeta, AttachmentsInfo attachmentsInfo)
		{
		this(formMeta, attachmentsInfo, null);
		}

	/**
	 * Full initializer constructor
	 * 
	 * @param formMeta
	 *            See {@link FormMeta}
	 * @param attachmentsInfo
	 *            See {@link AttachmentsInfo}
	 * @param key
	 */
	public FormInfo(FormMeta formMeta, AttachmentsInfo attachmentsInfo, String key)
		{
		this.formMeta = formMeta;
		this.attachmentsInfo = attachmentsInfo;
		// A key passed in is returned by getKey as is and is never recomputed from the other
		// fields.
		this.key = key;
		}

	/**
	 * Initializer constructor without the attachments info.
	 * 
	 * @param id
	 * @param version
	 *            if left {@code null}, {@link #NO_VERSION} is used in the form key
	 */
	public FormInfo(String id, String version)
		{
		this(id, version, null);
		}

	/**
	 * Initializer constructor
	 * 
	 * @param id
	 * @param version
	 *            if left {@code null}, {@link #NO_VERSION} is used in the form key
	 * @param attachmentsInfo
	 */
	public FormInfo(String id, String version, AttachmentsInfo attachmentsInfo)
		{
		this.formMeta = new FormMeta();
		this.formMeta.setId(id);
		// A null version leaves the FormMeta version null. createKey writes NO_VERSION for it, and
		// for any blank version.
		if (version != null)
			{
			this.formMeta.setVersion(version);
			}

		this.attachmentsInfo = attachmentsInfo;
		}

	/**
	 * Compares the form version w/o regard to the included datasets.
	 * 
	 * @param otherVersion
	 * @return 0 if form versions are equal (can be both null). 1 if this version is null, -1 if other is null. <br>
	 * <br>
	 *         {@code getFormMeta().getVersion().compareTo(other.getFormMeta().getVersion()) * -1} <br>
	 *         if both non-null.
	 */
	private int compareFormExcludingDatasets(FormInfo otherVersion)
		{
		// Same ordering rules as compareTo. On equal form versions, however, only the attachment
		// files are compared, not the whole AttachmentsInfo.
		String thisVersion = getFormMeta() == null ? null : getFormMeta().getVersion();
		String otherVersionStr = otherVersion.getFormMeta() == null ? null : otherVersion.getFormMeta().getVersion();
		int result = FormInfo.compareNullSafe(thisVersion, otherVersionStr);

		if (result != 0)
			{
			return result;
			}

		// compare files if the respective versions are equal
		AttachmentsInfo attachments = getAttachmentsInfo();
		AttachmentsInfo otherAttachments = otherVersion.getAttachmentsInfo();

		if (attachments == null)
			{
			return otherAttachments != null ? 1 : 0;
			}
		else if (otherAttachments == null)
			{
			return -1;
			}

		// Negated to keep the reversed order used by compareNullSafe.
		return attachments.compareFiles(otherAttachments) * -1;
		}

	@Override
	public int compareTo(FormInfo otherVersion)
		{
		// Form versions are compared as strings, not numerically. Null formMeta or null version
		// rank as higher.
		String thisVersion = getFormMeta() == null ? null : getFormMeta().getVersion();
		String otherVersionStr = otherVersion.getFormMeta() == null ? null : otherVersion.getFormMeta().getVersion();
		int result = FormInfo.compareNullSafe(thisVersion, otherVersionStr);

		if (result == 0)
			{ // compare on the datasets info if form
			// versions are equal
			result = FormInfo.compareNullSafe(getAttachmentsInfo(), otherVersion.getAttachmentsInfo());
			}
		return result;
		}

	/**
	 * Key layout is id@version@md5, with NO_VERSION used for a blank version. Example:
	 * "survey@NO_VERSION@<md5 hex>". Needs formMeta to be non-null.
	 */
	protected String createKey()
		{
		StringBuilder builder = new StringBuilder().append(getFormMeta().getId()).append(KEY_PARTS_SEPARATOR);
		String version = getFormMeta().getVersion();
		if (StringUtils.isNotBlank(version))
			{
			builder.append(version);
			}
		else
			{
			builder.append(NO_VERSION);
			}
		builder.append(KEY_PARTS_SEPARATOR);

		// A missing attachmentsInfo signs as one with no datasets, files or hash.
		AttachmentsInfo attachments = attachmentsInfo == null ? new AttachmentsInfo() : attachmentsInfo;

		SortedSet<DatasetInfo> datasets = attachments.getDatasets();

		SortedSet<FileInfo> files = attachments.getFiles();

		String xmlDefintionHash = attachments.getXmlDefinitionHash();

		// The setters below act on this summary object, never on this instance's attachmentsInfo.
		AttachmentsInfo keySummary = new AttachmentsInfo(datasets, files, xmlDefintionHash);

		// An empty set is turned into null so that it serializes the same as a missing set and
		// both give one signature. Default Gson leaves null fields out of the JSON.
		if (datasets != null && datasets.isEmpty())
			{
			keySummary.setDatasets(null);
			}

		if (files != null && files.isEmpty())
			{
			keySummary.setFiles(null);
			}

		// The signature depends on the JSON Gson produces for AttachmentsInfo, so changing that
		// class's fields changes every key.
		String signature = SharedUtils.MD5(GsonUtils.toJson(keySummary));
		builder.append(signature);

		return builder.toString();
		}

	/**
	 * @return may be null
	 */
	public AttachmentsInfo getAttachmentsInfo()
		{
		return attachmentsInfo;
		}

	public FormMeta getFormMeta()
		{
		return formMeta;
		}

	/**
	 * @param idTag
	 * @return
	 */
	public String getIdInfoForUI(String idTag)
		{
		String formId = getFormMeta() != null ? getFormMeta().getId() : null;
		return createIdStringUI(idTag, formId);
		}

	/**
	 * @return unique form key
	 */
	public String getKey()
		{
		if (key == null)
			{ // setting on demand
			key = createKey();
			}
		return key;
		}

	/**
	 * @param tag
	 * @return see {@link #createVersionStringUI(String, String, String)}
	 */
	public String getVersionInfoForUI(String tag)
		{
		String versionStr = getFormMeta().getVersion();
		// formMeta must be non-null here. A missing attachmentsInfo contributes "", which leaves
		// only the form version.
		String dsInfo = attachmentsInfo == null ? "" : attachmentsInfo.getDatasetInfoAsString();
		return createVersionStringUI(tag, versionStr, dsInfo);
		}

	/**
	 * Textual description of the version info containing the form version and the available dataset versions.
	 * 
	 * @return
	 */
	@Override
	public String toString()
		{
		// Example: "form version:2, [dataset: id=x|v=1]". A null version prints as "null".
		StringBuilder result = new StringBuilder("form version:").append(getFormMeta().getVersion());

		if (attachmentsInfo != null && attachmentsInfo.getDatasets() != null && attachmentsInfo.getDatasets().size() > 0)
			{
			Iterator<DatasetInfo> iterator = attachmentsInfo.getDatasets().iterator();
			while (iterator.hasNext())
				{
				DatasetInfo dsInfo = iterator.next();
				result.append(", [").append("dataset:").append(" id=").append(dsInfo.getId()).append('|').append("v=").append(dsInfo.getVersion()).append("]");
				}
			}
		return result.toString();
		}

	}
