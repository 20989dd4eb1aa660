/*
 * Splits a time range into the start dates of its hours, days, weeks or months. A start is found
 * by formatting a date with a UTC pattern and parsing it back, and later starts are reached by
 * stepping a Calendar forward.
 */
package com.torlatro.commons.date;

import j$.util.DesugarTimeZone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class DateUtils {

    public static SortedSet<Date> allDatesBetween(final Date startedOn,
            final Date finishedOn, final PeriodEnum period) {

        return new TreeSet<Date>(divideToPeriods(startedOn,
                finishedOn, period));
    }

    public static SortedSet<Date> allDatesBetween(
            final SortedSet<Date> in,
            final PeriodEnum period) {

        // An empty set is returned as the same instance. Otherwise only its first and last dates
        // bound the range.
        return (in.size() > 0) ? allDatesBetween(in.first(), in.last(),
                period) : in;
    }

    /**
     * Converts a java Date to a java Calendar.
     */
    public static Calendar asCalendar(final Date date) {
        Calendar result = Calendar.getInstance();
        result.setTime(date);
        return result;
    }

    public static List<Date> divideToPeriods(final Date startedOn,
            final Date finishedOn, final PeriodEnum period) {

        Date tempDate = period.truncate(startedOn);
        List<Date> result = new ArrayList<Date>();

        // The loop runs at least once, so a finish before the start still yields the truncated
        // start. It stops once the next start passes the finish; for hours from 10:30 to 12:00 UTC
        // it yields 10:00, 11:00 and 12:00.
        do {
            result.add(tempDate);
            tempDate = period.addPeriodDuration(tempDate, 1);
        } while (finishedOn.compareTo(tempDate) >= 0);

        return result;
    }

    public static DateTimeFormatter getDateFormatter(final String pattern) {
        return DateTimeFormat
                .forPattern(pattern)
                .withLocale(Locale.US)
                .withZone(
                        DateTimeZone.forTimeZone(DesugarTimeZone
                                .getTimeZone("UTC")));
    }

    /**
     * Fields absent from the formatter's pattern are lost in the round trip, so with yyyyMMdd a
     * time of 13:45 UTC comes back as midnight UTC of the same day.
     */
    public static Date round(final DateTimeFormatter formatter,
            final Date date) {
        return formatter.parseDateTime(
                (new DateTime(date)).toString(formatter)).toDate();
    }
}
