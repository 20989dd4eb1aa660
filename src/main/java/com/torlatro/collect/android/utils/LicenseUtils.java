/*
 * Holds the name of the response header that Queue reads for error text on HTTP 402.
 */
package com.torlatro.collect.android.utils;

public final class LicenseUtils {
    public static final String X_LICENSE_ERROR_HEADER = "X-License-Error";

}
