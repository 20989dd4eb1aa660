package com.torlatro.collect.common.utils;

import java.util.Date;

import org.joda.time.format.ISODateTimeFormat;

/**
 * Date formats the app writes into its own files.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * The date in the device's time zone as ISO 8601 with milliseconds and offset, such as
     * "2024-03-05T14:07:09.250+01:00".
     */
    public static String iso8601Date(Date date) {
        return ISODateTimeFormat.dateTime().print(date.getTime());
    }
}
