/*
 * Pairs each period with the Calendar field that steps it and a pattern whose fields are the ones
 * truncate keeps. The week pattern uses week-based year and week number.
 */
package com.torlatro.commons.date;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.format.DateTimeFormatter;

public enum PeriodEnum {

    hour(Calendar.HOUR_OF_DAY, "yyyyMMddHH"),

    day(Calendar.DAY_OF_MONTH, "yyyyMMdd"),

    week(Calendar.WEEK_OF_YEAR, "xxxxww"),

    month(Calendar.MONTH, "yyyyMM");

    private int calendarField;
    private DateTimeFormatter truncateFormat;

    PeriodEnum(final int calendarField, final String dateFormat) {
        this.calendarField = calendarField;
        this.truncateFormat = DateUtils.getDateFormatter(dateFormat);
    }

    public Date addPeriodDuration(final Date date, final int amount) {
        final Calendar calendar = DateUtils.asCalendar(date);
        calendar.add(calendarField, amount);
        return calendar.getTime();
    }

    public Date truncate(final Date d) {
        // A null date passes through as null instead of being parsed.
        return (d != null) ? DateUtils.round(truncateFormat, d) : null;
    }

}
