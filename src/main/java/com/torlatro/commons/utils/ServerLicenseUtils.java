/*
 * Builds encoded server-license content from a set of license and account settings. Each value is
 * converted to a string and put into an insertion-ordered map, the map is serialized with
 * JsonUtils.toJson, and the JSON text is passed to ServerLicense.encode, whose result is returned.
 * The long method writes the full attribute set. The short method writes seven of the same keys,
 * formatted the same way. Both methods are static and share no state, so callers may use them in
 * any order.
 */
package com.torlatro.commons.utils;

import com.torlatro.commons.enums.SubscriptionType;
import com.torlatro.commons.mail.SmtpSettings;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A helper class for creating server licenses.
 *
 */
public final class ServerLicenseUtils {

    /**
     * Create the encoded license. The plaintext parsed from the encoded content is JSON produced from the LinkedHashMap
     * built here, so new properties/attributes can be added simply by putting them into the map.
     */
    public static String createServerLicenseContentPost122(
                                String subscriptionName, long creationDate, long expirationDate, String macAddress, String serverList, int maxSurveys,
                                int maxUsers, int maxTopLevelGroups, int supportContactsCount, long maxDataUsageBytes,
                                long maxWebSubmissionsPerMonth, long maxXmlSubmissionsPerMonth, long maxTotalSubmissionsPerMonth,
                                boolean streamIntoServerDatasets, boolean constructClientDatasets, boolean offlineSync, boolean freeStatwing, boolean qualityChecks, boolean otherProFeatures,
                                String licenseNote, String subscriptionNote,
                                String accountEmail, String accountFullName, boolean allowUnencryptedForms,
                                String supportLoginPassword, Integer supportLoginPasswordFormat, String passwordRequirements,
                                String initialUsername, String initialPassword,
                                Collection<AccountContact> serverNotificationsContacts, Collection<AccountContact> billingNotificationsContacts,
                                SubscriptionType subscriptionType, Long signUpTimestamp, Long nextEngagementTimestamp, String accountGroup,
                                boolean enterpriseAccount,
                                String hubFqdn, boolean hubEnabled, boolean hubGlobalAdminEnabled,
                                int maxRoles, int numberOfTeams, int maxSessionsCountHV, int maxProcessingSlotsCountHV,
                                int maxWaitersCountHV, int maxSessionsCountLV, int maxProcessingSlotsCountLV, int maxWaitersCountLV,
                                int maxWaitersCountSW, int maxSavePointsQueriesCount, int maxSavePointWaitersCount, long maxWaitingTime,
                                String ssoKey, OpenIDProvider openIDProvider, int qualityChecksNumberOfMinutesAfterMidnight,
                                SmtpSettings smtpSettings, Integer xlsxParserHeapThresholdMB, Boolean xlsxParserUseCli,
                                int securityThrottlingNameAttemptsThreshold, int securityThrottlingIPAttemptsThreshold,
                                int securityThrottlingFailuresTimeThresholdSeconds, int securityThrottlingMaxBlockingTimeSeconds,
                                int readerEndpointTargetUtilizationForUsageCollection, String jdbcUrlFormat, String jdbcHost,
                                String jdbcHostReadOnly, boolean isActivelyUnderDatabaseMigration) {
        // LinkedHashMap keeps put order, so the JSON keys appear in the order of the puts below,
        // not in parameter order. Every value is a String: primitives go through String.valueOf,
        // so maxSurveys 25 becomes "25" and a true flag becomes "true".
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        // Plain String parameters are stored as given, so a null argument is kept as a null map
        // value.
        attributes.put("subscriptionName", subscriptionName);
        // Long timestamps are written as decimal text with no unit conversion, e.g. 1700000000000
        // stays "1700000000000".
        attributes.put("creationDate", String.valueOf(creationDate));
        attributes.put("expirationDate", String.valueOf(expirationDate));
        attributes.put("macAddress", macAddress);
        attributes.put("serverList", serverList);
        attributes.put("maxSurveys", String.valueOf(maxSurveys));
        attributes.put("maxUsers", String.valueOf(maxUsers));
        attributes.put("maxTopLevelGroups", String.valueOf(maxTopLevelGroups));
        attributes.put("supportContactsCount", String.valueOf(supportContactsCount));
        // The byte limit is a long, so values above the int range are kept exactly, e.g.
        // 5368709120 for five binary gigabytes.
        attributes.put("maxDataUsageBytes", String.valueOf(maxDataUsageBytes));
        attributes.put("maxWebSubmissionsPerMonth", String.valueOf(maxWebSubmissionsPerMonth));
        attributes.put("maxXmlSubmissionsPerMonth", String.valueOf(maxXmlSubmissionsPerMonth));
        attributes.put("maxTotalSubmissionsPerMonth", String.valueOf(maxTotalSubmissionsPerMonth));
        attributes.put("streamIntoServerDatasets", String.valueOf(streamIntoServerDatasets));
        attributes.put("constructClientDatasets", String.valueOf(constructClientDatasets));
        attributes.put("offlineSync", String.valueOf(offlineSync));
        attributes.put("freeStatwing", String.valueOf(freeStatwing));
        attributes.put("qualityChecks", String.valueOf(qualityChecks));
        attributes.put("otherProFeatures", String.valueOf(otherProFeatures));
        attributes.put("licenseNote", licenseNote);
        attributes.put("subscriptionNote", subscriptionNote);
        attributes.put("accountEmail", accountEmail);
        attributes.put("accountFullName", accountFullName);
        attributes.put("allowUnencryptedForms", String.valueOf(allowUnencryptedForms));
        attributes.put("supportLoginPassword", supportLoginPassword);
        // The explicit null check matters because String.valueOf on a null Integer resolves to the
        // Object overload and would store the text "null". With the check, the key is kept with a
        // real null value.
        attributes.put("supportLoginPasswordFormat", null == supportLoginPasswordFormat ? null : String.valueOf(supportLoginPasswordFormat));
        attributes.put("passwordRequirements", passwordRequirements);
        attributes.put("initialUsername", initialUsername);
        attributes.put("initialPassword", initialPassword);
        // Each contact collection is serialized to JSON text on its own and stored as one string
        // value inside the attribute map.
        attributes.put("serverNotificationsContacts", JsonUtils.toJson(serverNotificationsContacts));
        attributes.put("billingNotificationsContacts", JsonUtils.toJson(billingNotificationsContacts));
        // name() yields the enum constant's declared name, so a null subscriptionType throws
        // NullPointerException before anything is encoded.
        attributes.put("subscriptionType", subscriptionType.name());
        attributes.put("signUpTimestamp", String.valueOf(signUpTimestamp));
        // This uses the same null guard as supportLoginPasswordFormat, so an absent
        // next-engagement time is stored as null rather than as text.
        attributes.put("nextEngagementTimestamp", null == nextEngagementTimestamp ? null : String.valueOf(nextEngagementTimestamp));
        attributes.put("accountGroup", accountGroup);
        attributes.put("enterpriseAccount", String.valueOf(enterpriseAccount));

        attributes.put("hubFqdn", hubFqdn);
        attributes.put("hubEnabled", String.valueOf(hubEnabled));
        attributes.put("hubGlobalAdminEnabled", String.valueOf(hubGlobalAdminEnabled));

        attributes.put("maxRoles", String.valueOf(maxRoles));
        attributes.put("numberOfTeams", String.valueOf(numberOfTeams));

        // These ten limits are stored under keys with a "wc_" prefix, so the key differs from the
        // parameter name. Code that reads these limits back must use the prefixed key.
        attributes.put("wc_maxSessionsCountHV", String.valueOf(maxSessionsCountHV));
        attributes.put("wc_maxProcessingSlotsCountHV", String.valueOf(maxProcessingSlotsCountHV));
        attributes.put("wc_maxWaitersCountHV", String.valueOf(maxWaitersCountHV));
        attributes.put("wc_maxSessionsCountLV", String.valueOf(maxSessionsCountLV));
        attributes.put("wc_maxProcessingSlotsCountLV", String.valueOf(maxProcessingSlotsCountLV));
        attributes.put("wc_maxWaitersCountLV", String.valueOf(maxWaitersCountLV));
        attributes.put("wc_maxWaitersCountSW", String.valueOf(maxWaitersCountSW));
        attributes.put("wc_maxSavePointsQueriesCount", String.valueOf(maxSavePointsQueriesCount));
        attributes.put("wc_maxSavePointWaitersCount", String.valueOf(maxSavePointWaitersCount));
        attributes.put("wc_maxWaitingTime", String.valueOf(maxWaitingTime));
        attributes.put("ssoKey", ssoKey);
        // Like the contact lists, the provider object and the SMTP settings below are embedded as
        // separately serialized JSON text.
        attributes.put("openIDProvider", JsonUtils.toJson(openIDProvider));
        attributes.put("qualityChecksNumberOfMinutesAfterMidnight", String.valueOf(qualityChecksNumberOfMinutesAfterMidnight));
        attributes.put("smtpSettings", JsonUtils.toJson(smtpSettings));
        // Both nullable boxed parser settings get the same null guard, so either can be omitted
        // without producing the text "null".
        attributes.put("xlsxParserHeapThresholdMB", null == xlsxParserHeapThresholdMB ? null : String.valueOf(xlsxParserHeapThresholdMB));
        attributes.put("xlsxParserUseCli", null == xlsxParserUseCli ? null : String.valueOf(xlsxParserUseCli));
        attributes.put("securityThrottlingNameAttemptsThreshold", String.valueOf(securityThrottlingNameAttemptsThreshold));
        attributes.put("securityThrottlingIPAttemptsThreshold", String.valueOf(securityThrottlingIPAttemptsThreshold));
        attributes.put("securityThrottlingFailuresTimeThresholdSeconds", String.valueOf(securityThrottlingFailuresTimeThresholdSeconds));
        attributes.put("securityThrottlingMaxBlockingTimeSeconds", String.valueOf(securityThrottlingMaxBlockingTimeSeconds));
        attributes.put("readerEndpointTargetUtilizationForUsageCollection", String.valueOf(readerEndpointTargetUtilizationForUsageCollection));
        // The three JDBC strings are put as host, read-only host, then URL format, which differs
        // from their parameter order. The JSON follows this put order.
        attributes.put("jdbcHost", jdbcHost);
        attributes.put("jdbcHostReadOnly", jdbcHostReadOnly);
        attributes.put("jdbcUrlFormat", jdbcUrlFormat);
        attributes.put("isActivelyUnderDatabaseMigration", String.valueOf(isActivelyUnderDatabaseMigration));

        // The whole map is serialized once, and only the JSON string reaches ServerLicense.encode.
        // Adding a key therefore needs only one more put above.
        return ServerLicense.encode(JsonUtils.toJson(attributes));
    }

    /**
     * Create the encoded license content.
     */
    public static String createServerLicenseContentPre122(long creationDate, long expirationDate, String subscriptionName,
                                                         String serverList, String macAddress, int maxSurveys, String licenseNote) {
        // This method builds only seven keys, with the same names and value formatting as the long
        // method. Its parameter order (creationDate first) differs from its put order
        // (subscriptionName first).
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("subscriptionName", subscriptionName);
        attributes.put("creationDate", String.valueOf(creationDate));
        attributes.put("expirationDate", String.valueOf(expirationDate));
        attributes.put("macAddress", macAddress);
        attributes.put("serverList", serverList);
        // The int is converted with String.valueOf exactly as in the long method, so 0 becomes
        // "0".
        attributes.put("maxSurveys", String.valueOf(maxSurveys));
        attributes.put("licenseNote", licenseNote);
        // The encoding path is identical to the long method, so both outputs come from the same
        // ServerLicense.encode call on JSON text.
        return ServerLicense.encode(JsonUtils.toJson(attributes));
    }
}
