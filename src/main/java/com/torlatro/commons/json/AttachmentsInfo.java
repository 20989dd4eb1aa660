/*
 * Holds a form's attachment description: sorted sets of datasets and files, an enumerators dataset
 * id, an XML definition hash and a list of publishing links. The static construct methods parse
 * org.json text into these collections and pass them to the full constructor, which stores them
 * through the setters. toJson writes the same keys back out, with the publishing links serialized
 * by Gson into one string value. compareTo decides whether two descriptions match, by dataset
 * timestamps, versions and publishing links, and then by file timestamps through compareFiles.
 */
package com.torlatro.commons.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.torlatro.commons.attachments.json.FileInfo;
import com.torlatro.commons.datasets.json.DatasetInfo;
import com.torlatro.commons.datasets.json.PublishingLinkInfo;
import com.torlatro.commons.utils.FormInfo;

import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentsInfo implements Comparable<AttachmentsInfo> {


    /**
     * JSON field names.
     */
    public static final String  DATASETS_FIELD_NAME         = "datasets";
    public static final String  FILES_FIELD_NAME            = "files";
    public static final String  ENUMERATORS_DATASET_ID      = "enumeratorsDatasetId";
    public static final String  PUBLISHING_LINK_INFO        = "publishingLinkInfo";

    private SortedSet<DatasetInfo>          datasets;
    private SortedSet<FileInfo>             files;
    private String                          enumeratorsDatasetId;
    /**
     * Only stored and returned here: toJson and compareTo never read it, and every JSON factory
     * passes null for it.
     */
    private String                          xmlDefinitionHash;
    private List<PublishingLinkInfo>        publishingLinkInfo;


    public AttachmentsInfo() {

        super();

    }


    public AttachmentsInfo(SortedSet<DatasetInfo> datasets, SortedSet<FileInfo> files) {

        this(datasets, files, null);

    }


    public AttachmentsInfo(SortedSet<DatasetInfo> datasets, SortedSet<FileInfo> files, String xmlDefinition) {

        this(datasets, files, xmlDefinition, null, null);

    }


    /**
     * Stores each argument reference as given through the setters, with no copy, so later changes
     * to the caller's sets show through this object.
     */
    public AttachmentsInfo(SortedSet<DatasetInfo> datasets, SortedSet<FileInfo> files, String xmlDefinition,
                String enumeratorsDatasetId, List<PublishingLinkInfo> publishingLinkInfos) {

        this();

        setDatasets(datasets);
        setFiles(files);
        setXmlDefinitionHash(xmlDefinition);
        setEnumeratorsDatasetId(enumeratorsDatasetId);
        setPublishingLinkInfo(publishingLinkInfos);

    }


    /**
     * Build an AttachmentsInfo from a single JSON string holding datasets,
     * files, the enumerators dataset id and the publishing link info.
     */
    public static AttachmentsInfo constructAttachmentsInfo(String json) {

        // The same string is parsed separately by each helper, so a failure in one part only nulls
        // that part. The helpers catch JSONException, so bad JSON gives null parts rather than an
        // exception here.
        SortedSet<DatasetInfo> datasets 
                = constructDatasetInfoSet(json);

        SortedSet<FileInfo> files = constructFileInfoSet(json);

        String enumeratorsDatasetId = extractEnumeratorsDatasetId(json);

        // The publishing links are read as a string value holding JSON text, which matches the
        // nested string that toJson writes.
        List<PublishingLinkInfo> publishingLinkInfos = PublishingLinkInfo.constructPublishingLinkInfo(extractPublishingLinkInfo(json));

        return new AttachmentsInfo(datasets, files, null, enumeratorsDatasetId, publishingLinkInfos);

    }


    public static AttachmentsInfo constructAttachmentsInfo(String datasetsJson, String filesJson) {

        return constructAttachmentsInfo(datasetsJson, filesJson, null, null);

    }


    /**
     * Each JSON argument must be an object wrapping its array under the "datasets" or "files" key,
     * not a bare array. The enumerators id is used as given.
     */
    public static AttachmentsInfo constructAttachmentsInfo(String datasetsJson, String filesJson,
            String enumeratorsDatasetId, String publishingLinkInfoJson) {

        SortedSet<DatasetInfo> datasets
                = constructDatasetInfoSet(datasetsJson);

        SortedSet<FileInfo> files = constructFileInfoSet(filesJson);

        List<PublishingLinkInfo> publishingLinkInfos = PublishingLinkInfo.constructPublishingLinkInfo(publishingLinkInfoJson);

        return new AttachmentsInfo(datasets, files, null, enumeratorsDatasetId, publishingLinkInfos);

    }


    /**
     * Returns null for null or blank input, for a missing "datasets" array and for any JSON error.
     * An empty array gives an empty set. id, title and version are required per entry, while
     * timestamp and highestDuo default to 0.
     */
    public static SortedSet<DatasetInfo> constructDatasetInfoSet(String json) {

        SortedSet<DatasetInfo> result = null;

        if (json == null || json.trim().length() == 0) {

            return result;

        }

        try {

            JSONObject object = new JSONObject(json);
            JSONArray datasetsArray = object.optJSONArray(DATASETS_FIELD_NAME);
            if (datasetsArray != null) {

                result = new TreeSet<DatasetInfo>();

                DatasetInfo setInfo;
                JSONObject jObj;
                for(int i = 0; i < datasetsArray.length(); i++) {

                    // A non-object element or a missing required key throws here and discards the
                    // whole set in the catch below.
                    jObj = datasetsArray.getJSONObject(i);

                    setInfo = new DatasetInfo(
                            jObj.getString("id"),
                            jObj.getString("title"),
                            jObj.getInt("version"),
                            jObj.optLong("timestamp", 0),
                            jObj.optLong("highestDuo", 0),
                            jObj.optString("uniqueRecordField")
                    );

                    // TreeSet keeps the first of any entries its ordering deems equal, so later
                    // duplicates are dropped.
                    result.add(setInfo);

                }

            }

        } catch (JSONException e) {

            e.printStackTrace();

            result = null;

        }

        return result;

    }


    /**
     * Same rules as constructDatasetInfoSet, except that both filename and timestamp are required,
     * so an entry without a timestamp nulls the whole result.
     */
    public static SortedSet<FileInfo> constructFileInfoSet(String json) {

        SortedSet<FileInfo> result = null;

        if (json == null || json.trim().length() == 0) {

            return result;

        }

        try {

            JSONObject object = new JSONObject(json);
            JSONArray filesArray = object.optJSONArray(FILES_FIELD_NAME);
            if (filesArray != null) {

                result = new TreeSet<FileInfo>();

                FileInfo fileInfo;
                JSONObject jObj;
                for(int i = 0; i < filesArray.length(); i++) {
                    jObj = filesArray.getJSONObject(i);

                    fileInfo = new FileInfo(
                            jObj.getString("filename"),
                            jObj.getLong("timestamp"));

                    result.add(fileInfo);

                }

            }

        } catch (JSONException e) {

            e.printStackTrace();

            result = null;

        }

        return result;

    }


    /**
     * Null comes only from blank input or a parse failure. A missing key yields optString's
     * default, not null.
     */
    public static String extractEnumeratorsDatasetId(String json) {

        String enumeratorsDatasetId = null;

        if (json == null || json.trim().length() == 0) {

            return enumeratorsDatasetId;

        }

        try {

            JSONObject object = new JSONObject(json);
            enumeratorsDatasetId = object.optString(ENUMERATORS_DATASET_ID);

        } catch (JSONException e) {

            e.printStackTrace();

            enumeratorsDatasetId = null;

        }

        return enumeratorsDatasetId;

    }


    public static String extractPublishingLinkInfo(String json) {

        String publishingLinkInfo = null;

        if (json == null || json.trim().length() == 0) {

            return publishingLinkInfo;

        }

        try {

            JSONObject object = new JSONObject(json);
            publishingLinkInfo = object.optString(PUBLISHING_LINK_INFO);

        } catch (JSONException e) {

            e.printStackTrace();

            publishingLinkInfo = null;

        }

        return publishingLinkInfo;

    }


    /**
     * info must be non-null. Per dataset only id, title, version and timestamp are written, so
     * parsing this output gives highestDuo its default of 0.
     */
    public static String toJson(AttachmentsInfo info) throws JSONException {

        JSONObject root = new JSONObject();

        JSONArray datasetsArray = null;
        SortedSet<DatasetInfo> datasets = info.getDatasets();
        if (datasets != null) {

            datasetsArray = new JSONArray();
            JSONObject jobj;
            for (DatasetInfo dataset : datasets) {

                jobj = new JSONObject();

                jobj.put("id", dataset.getId());
                jobj.put("title", dataset.getTitle());
                jobj.put("version", dataset.getVersion());
                jobj.put("timestamp", dataset.getTimestamp());

                datasetsArray.put(jobj);

            }

        }

        JSONArray filesArray = null;
        SortedSet<FileInfo> files = info.getFiles();
        if (files != null) {

            filesArray = new JSONArray();
            JSONObject jobj;
            for (FileInfo fileInfo : files) {

                jobj = new JSONObject();

                jobj.put("filename", fileInfo.getFilename());
                jobj.put("timestamp", fileInfo.getTimestamp());

                filesArray.put(jobj);

            }

        }

        // org.json's put with a null value removes the key, so a null set or id is left out
        // entirely. On the way back, the parsers then return null for that part.
        root.put(DATASETS_FIELD_NAME, datasetsArray);
        root.put(FILES_FIELD_NAME, filesArray);

        root.put(ENUMERATORS_DATASET_ID, info.getEnumeratorsDatasetId());

        List<PublishingLinkInfo> publishingLinkInfos = info.getPublishingLinkInfo();
        if (publishingLinkInfos != null) {
            // Written as a JSON string inside the object, not as a nested array, so readers must
            // parse it a second time.
            root.put(PUBLISHING_LINK_INFO, new GsonBuilder().create().toJson(publishingLinkInfos));
        }

        return root.toString();

    }


    /**
     * Checks only the other side's files. Each must exist locally by filename, else -1, and the
     * first timestamp difference returns compareNullSafe(local, remote) negated. Files present
     * only locally are ignored, and 0 is returned when either side has no file set.
     */
    public int compareFiles(AttachmentsInfo anotherSet) {

        Collection<FileInfo> fileInfoCollection = anotherSet.getFiles();
        if (fileInfoCollection != null && getFiles() != null) {

            FileInfo mySetInfo;
            for (FileInfo fileInfo : fileInfoCollection) {

                mySetInfo = getFileInfo(fileInfo.getFilename());

                if (mySetInfo == null) {

                    return -1;

                } else {

                    int compareTo = FormInfo.compareNullSafe(mySetInfo.getTimestamp(), fileInfo.getTimestamp());
                    if (compareTo != 0) {

                        return -1 * compareTo;

                    }

                }

            }

        }

        return 0;

    }

    /**
     * Compare timestamps and versions between attachments sets.
     */
    @Override
    public int compareTo(AttachmentsInfo anotherSet) {

        Collection<DatasetInfo> anotherDatasets = anotherSet.getDatasets();

        // The first two clauses cover the cases where exactly one side is null. When the third is
        // reached with anotherDatasets non-null, datasets is therefore non-null, so size() is
        // safe.
        if ( (datasets == null && anotherDatasets != null) ||
                (datasets != null && anotherDatasets == null) ||
                (anotherDatasets != null && anotherDatasets.size() != datasets.size()) ) {

            return -1;

        } else {

            /**
             * For each dataset, compare timestamps and then versions when both
             * timestamps are known, otherwise compare versions only. If any
             * dataset was compared by version only and all are equal, the sets
             * are equal; otherwise the files decide.
             */
            if (anotherDatasets != null) {

                // Set when any dataset lacked a positive timestamp. It then stops the file
                // comparison at the end.
                boolean comparedByVersionOnly = false;
                DatasetInfo dataset;
                long localTimestamp;
                long remoteTimestamp;

                for (DatasetInfo remoteDataset : anotherDatasets) {

                    dataset = getDatasetInfo(remoteDataset.getId());

                    if (dataset == null) {

                        return -1;

                    } else {

                        localTimestamp = dataset.getTimestamp();
                        remoteTimestamp = remoteDataset.getTimestamp();
                        // A timestamp of 0 is the default that constructDatasetInfoSet gives a
                        // missing value, so it is treated as unknown and only versions are
                        // compared.
                        if (localTimestamp > 0 && remoteTimestamp > 0) {

                            int compareTimestamp = FormInfo.compareNullSafe(localTimestamp, remoteTimestamp);
                            if (compareTimestamp != 0) {

                                return compareTimestamp * -1;

                            } else {

                                int compareTo = FormInfo.compareNullSafe(dataset.getVersion(), remoteDataset.getVersion());
                                if (compareTo != 0) {

                                    return compareTo * -1;

                                } else {

                                    // With equal timestamp and version, the publishing link lists
                                    // must produce the same Gson JSON text, so element order
                                    // matters. Two null lists both serialize to "null" and count
                                    // as equal.
                                    List<PublishingLinkInfo> localPublishingLinkInfos = getPublishingLinkInfo();
                                    List<PublishingLinkInfo> remotePublishingLinkInfos = anotherSet.getPublishingLinkInfo();
                                    Gson gSon = new GsonBuilder().create();
                                    if (!gSon.toJson(localPublishingLinkInfos).equals(gSon.toJson(remotePublishingLinkInfos))) {
                                        return -1;
                                    }
                                }

                            }

                        } else {

                            int compareTo = FormInfo.compareNullSafe(dataset.getVersion(), remoteDataset.getVersion());
                            if (compareTo != 0) {

                                return compareTo * -1;

                            } else {

                                comparedByVersionOnly = true;

                            }

                        }

                    }

                }

                // Example: two datasets where one has equal positive timestamps and the other has
                // timestamp 0 on both sides with equal versions. The result is 0 and files are
                // never checked.
                if (comparedByVersionOnly) {

                    return 0;

                }

            }

        }

        // Reached when both dataset sets are null or empty, or when every dataset matched on
        // positive timestamps, version and publishing links.
        return compareFiles(anotherSet);

    }


    /**
     * Linear scan that returns the first dataset whose id equals datasetId. It gives null when
     * either is null or nothing matches.
     */
    public DatasetInfo getDatasetInfo(String datasetId) {

        DatasetInfo info = null;

        if (datasets != null && datasetId != null) {

            for (DatasetInfo datasetInfo : datasets) {

                if (datasetId.equals(datasetInfo.getId())) {

                    info = datasetInfo;
                    break;

                }

            }

        }

        return info;

    }


    /**
     * In a human readable format, show the dataset attachments with versions,
     * e.g.:
     *
     *  (5: 2, 3: 5, 8: 3)
     */
    public String getDatasetInfoAsString() {

        SortedSet<DatasetInfo> datasets = getDatasets();

        // Null or empty datasets give an empty string, which toString also returns.
        if (datasets != null && datasets.size() != 0) {

            StringBuilder str = new StringBuilder();

            for (DatasetInfo dataset : datasets) {

                if (str.length() > 0) {

                    str.append(", ");

                }

                str.append(dataset.getId());
                str.append(": ");
                str.append(dataset.getVersion());

            }

            // The parentheses are added only after the loop, so the length check above sees
            // entries alone and the first entry gets no leading comma.
            str.insert(0, "(");
            str.append(")");

            return str.toString();

        } else {

            return "";

        }

    }

    public SortedSet<DatasetInfo> getDatasets() {

        return datasets;

    }


    public String getEnumeratorsDatasetId() {

        return enumeratorsDatasetId;

    }


    /**
     * Linear scan by exact filename. compareFiles relies on it returning null for a missing file.
     */
    public FileInfo getFileInfo(String filename) {

        FileInfo fileInfo = null;

        if (files != null && filename != null) {

            for (FileInfo attachmentFileInfo : files) {

                if (filename.equals(attachmentFileInfo.getFilename())) {

                    fileInfo = attachmentFileInfo;
                    break;

                }
            }

        }

        return fileInfo;

    }


    public SortedSet<FileInfo> getFiles() {

        return files;

    }


    public List<PublishingLinkInfo> getPublishingLinkInfo() {

        return publishingLinkInfo;

    }


    public String getXmlDefinitionHash() {

        return xmlDefinitionHash;

    }


    public void setDatasetInfoAsString(String infoAsString) {

        // Intentionally does nothing; the string is derived from the datasets.

    }


    public void setDatasets(SortedSet<DatasetInfo> datasets) {

        this.datasets = datasets;

    }


    public void setEnumeratorsDatasetId(String enumeratorsDatasetId) {

        this.enumeratorsDatasetId = enumeratorsDatasetId;

    }


    public void setFiles(SortedSet<FileInfo> files) {

        this.files = files;

    }


    public void setPublishingLinkInfo(List<PublishingLinkInfo> publishingLinkInfo) {

        this.publishingLinkInfo = publishingLinkInfo;

    }


    /**
     * Stores the given value unchanged. No hashing happens in this code, despite the parameter
     * name.
     */
    public void setXmlDefinitionHash(String xmlDefinition) {

        this.xmlDefinitionHash = xmlDefinition;

    }


    @Override
    public String toString() {

        return getDatasetInfoAsString();

    }

}
