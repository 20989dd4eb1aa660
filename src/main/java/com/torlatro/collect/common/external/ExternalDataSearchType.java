package com.torlatro.collect.common.external;

import com.torlatro.commons.utils.SharedUtils;

/**
 * The match types of search(): the keyword a form gives and the LIKE pattern built around the
 * searched value.
 */
public enum ExternalDataSearchType {

    CONTAINS("contains", "%", "%"),
    MATCHES("matches", "", ""),
    STARTS("startswith", "", "%"),
    ENDS("endswith", "%", "");

    private final String keyword;
    private final String prefix;
    private final String suffix;

    ExternalDataSearchType(String keyword, String prefix, String suffix) {
        this.keyword = keyword;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    /**
     * The type named by the keyword (any letter case), or the fallback for a missing or unknown one.
     */
    public static ExternalDataSearchType getByKeyword(String keyword, ExternalDataSearchType fallback) {
        for (ExternalDataSearchType type : values()) {
            if (keyword != null && type.keyword.equalsIgnoreCase(keyword.trim())) {
                return type;
            }
        }
        return fallback;
    }

    /**
     * One LIKE argument for each of the n searched columns.
     */
    public String[] constructLikeArguments(String value, int n) {
        return SharedUtils.array(prefix + value + suffix, n);
    }
}
