/*
 * Holds the exact strings used as request header names, request parameter names and dataset
 * snapshot keys, so other code refers to them by field instead of retyping literals. Each field is
 * a public static final String set from a literal, so Java copies the value into every class
 * compiled against it, and changing a value means recompiling those classes too. Header values
 * come in a long "X-SCTO-" form and a short initials form, while parameters and snapshot keys are
 * plain camelCase words.
 */
package com.torlatro.commons;

/**
 * Shared constants: request headers and parameters.
 */
public final class SharedConstants {
    // Cases manager
    public static final String HEADER_CASES_MANAGEMENT_OPTIONS = "X-SCTO-CASES_MGMT";
    /**
     * Its value begins with the whole value of HEADER_CASES_MANAGEMENT_OPTIONS, so a prefix test
     * for that header would also match this one; compare whole names.
     */
    public static final String HEADER_CASES_MANAGEMENT_ENUMERATORS_DATASET_URL = "X-SCTO-CASES_MGMT-EN-D-U";

    // standard headers
    public static final String HEADER_SERVER_NAME = "X-SCTO-SERVER_NAME";
    public static final String HEADER_FORM_DEFINITION = "X-SCTO-FORM-DEFINITION";
    public static final String HEADER_TRANSMISSION_ERROR = "X-SCTO-TRANSMISSION-ERROR";
    public static final String HEADER_MAX_FILE_SIZE_MB = "X-SCTO-MAX-FILE-SIZE-MB";
    public static final String HEADER_ENUMERATOR_ID_FORMAT_OPTIONS = "X-SCTO-ENUM-ID-FRMT";
    public static final String HEADER_INCOMPLETE_SUBMISSION = "X-SCTO-INCOMPLETE-SUBMISSION";
    public static final String HEADER_X_SCTO_VERSION = "X-SCTO-VERSION";
    public static final String HEADER_ROLE_ID = "X-SCTO-ROLE_ID";
    public static final String HEADER_OPENID_EXT_AUTH_REQUIRED = "X-SCTO-EXT-AUTH";
    public static final String HEADER_ENTERPRISE_ACCOUNT_ENABLED = "X-SCTO-ENTERPRISE-ACCOUNT-ENABLED";
    public static final String HEADER_ENTERPRISE_ACCOUNT_EVER_ENABLED = "X-SCTO-ENTERPRISE-ACCOUNT-EVER-ENABLED";
    public static final String HEADER_X_FORM_ID = "X-SCTO-X-FORM-ID";
    public static final String HEADER_X_FORM_TITLE = "X-SCTO-X-FORM-TITLE";
    public static final String HEADER_X_FORM_VERSION = "X-SCTO-X-FORM-VERSION";
    public static final String HEADER_X_FORM_DATASETS_INFO = "X-SCTO-X-FORM-DATASETS-INFO";
    public static final String HEADER_X_SUBMISSION_ID = "X-SCTO-X-SUBMISSION-ID";
    public static final String HEADER_EXPIRED_CREDENTIALS = "X-SCTO-EXPIRED_CREDENTIALS";

    public static final String HEADER_COMMAND_SEND_FORM_DEFINITION = "X-SCTO-COMMAND-SEND-FORM-DEFINITION";

    // workspace and storage headers
    public static final String HEADER_DEDICATED_WORKSPACE = "X-D-W";
    /**
     * From here header values are short initials, not the X-SCTO- form; every short value in the
     * class differs from the others, so keep any new one distinct too.
     */
    public static final String HEADER_DISALLOW_OUTSIDE_ACCESS = "X-D-O-A";
    public static final String HEADER_DISALLOW_UNDEDICATING_WORKSPACES = "X-D-U-W";
    public static final String HEADER_PRIVATE_STORAGE = "X-P-S";

    /**
     * Unlike its neighbours this is a camelCase key, not a header name; writing final static means
     * the same as static final.
     */
    public final static String DOWNLOAD_URL = "downloadUrl";

    // device security headers
    public static final String HEADER_ROOTED_DEVICE = "X-R-D";
    public static final String HEADER_DEVICE_ENCRYPTION = "X-D-E";
    public static final String HEADER_SECURE_DEVICE = "X-S-D";

    // trust headers
    public static final String HEADER_TRUST_HASH = "X-T-H";
    public static final String HEADER_TRUST_TIMESTAMP = "X-T-T";
    public static final String HEADER_TRUST_VERSION = "X-T-V";

    // params used for datasets
    public static final String DATASET_UNIQUE_RECORD_ID_PARAM = "uniqueRecordId";
    public static final String DATASET_SNAPSHOT_VERSION = "snapshotVersion";
    public static final String GREATER_THAN_REQUEST_PARAM = "gt";
    public static final String LESS_THAN_OR_EQUALS_REQUEST_PARAM = "ltOrEq";

    // dataset snapshot keys
    public static final String SNAPSHOT_HIGHEST_DUO = "snapshotHighestDuo";
    /**
     * Its value differs from DATASET_UNIQUE_RECORD_ID_PARAM only by the trailing "s", so the two
     * are easy to mix up.
     */
    public static final String UNIQUE_RECORD_IDS = "uniqueRecordIds";
}
