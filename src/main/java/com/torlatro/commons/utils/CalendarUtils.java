/*
 * Static helpers over Calendar and Date in the default time zone and locale: conversions,
 * countdowns rounded up, month boundaries, shifted copies, and formatting and parsing with
 * SimpleDateFormat.
 */
package com.torlatro.commons.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarUtils {

    public static Calendar asCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Whole days until the given epoch milliseconds, rounded up: 36 hours ahead gives 2, 12 hours
     * ago gives 0, and further back gives negatives.
     */
    public static int daysUntilDate(long miliseconds) {
        final int SECONDS_PER_DAY = 60 * 60 * 24;
        double secondsRemaining = miliseconds - System.currentTimeMillis();
        secondsRemaining = secondsRemaining / 1000 / SECONDS_PER_DAY;
        return (int) Math.ceil(secondsRemaining);
    }

    public static int daysUntilDate(Calendar cal) {
        return daysUntilDate(cal.getTimeInMillis());
    }

    public static int daysUntilDate(Date date) {
        return daysUntilDate(date.getTime());
    }

    /**
     * Works on a clone, so cal is unchanged; the last day comes from cal's own month, e.g. 28 or
     * 29 for February, at 23:59:59.999.
     */
    public static Calendar endOfMonth(Calendar cal) {
        Calendar endOfMonth = (Calendar) cal.clone();
        endOfMonth.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        endOfMonth.set(Calendar.HOUR_OF_DAY, 23);
        endOfMonth.set(Calendar.MINUTE, 59);
        endOfMonth.set(Calendar.SECOND, 59);
        endOfMonth.set(Calendar.MILLISECOND, 999);
        return endOfMonth;
    }

    /**
     * Null for a null or blank string; text the format cannot parse throws ParseException.
     */
    public static Calendar getCalendar(String dateString, String formatString) throws ParseException {
        Calendar c = null;
        if (dateString != null && dateString.trim().length() != 0) {
            final SimpleDateFormat sdf = new SimpleDateFormat(formatString);
            c = Calendar.getInstance();
            c.setTime(sdf.parse(dateString));
        }
        return c;
    }

    /**
     * Returns a shifted clone; unit is a Calendar field constant such as Calendar.MONTH.
     */
    public static Calendar getCalendarShifted(Calendar before, int unit, int amount) {
        Calendar calendar = (Calendar) before.clone();
        calendar.add(unit, amount);
        return calendar;
    }

    /**
     * Changes and returns start itself. While now is after it, adds a month and resets the time to
     * midnight, so a start some months back ends at midnight on the same day of next month. Adding
     * months clamps the day, so a 31st can become a 28th, 29th or 30th and stays so. A start
     * already in the future comes back untouched.
     */
    public static Calendar getLimitsNextResetDate(Calendar start) {
        Calendar current = Calendar.getInstance();
        while (current.after(start)) {
            start.add(Calendar.MONTH, 1);
            start.add(Calendar.HOUR_OF_DAY, -start.get(Calendar.HOUR_OF_DAY));
            start.add(Calendar.MINUTE, -start.get(Calendar.MINUTE));
            start.add(Calendar.SECOND, -start.get(Calendar.SECOND));
            start.add(Calendar.MILLISECOND, -start.get(Calendar.MILLISECOND));
        }

        return start;
    }

    /**
     * @param formatStr SimpleDateFormat-compatible format string, i.e. hh:mm:ss a will show ie. 03:52:10 PM
     */
    public static String getTimeAsString(Long miliseconds, String formatStr) {
        return getTimeAsString(new Date(miliseconds), formatStr);
    }

    /**
     * @param formatStr SimpleDateFormat-compatible format string, i.e. hh:mm:ss a will show ie. 03:52:10 PM
     */
    public static String getTimeAsString(Date date, String formatStr) {
        SimpleDateFormat format = new SimpleDateFormat(formatStr);
        return format.format(date);
    }

    /**
     * The input is seconds, so it is scaled to milliseconds.
     */
    public static Calendar secondsToCalendar(Long secondsSinceEpoch) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(secondsSinceEpoch * 1000L);
        return cal;
    }

    /**
     * Whole seconds remaining, rounded up; negative for past moments.
     */
    public static int secondsUntilDate(Calendar cal) {
        final int MILLIS_PER_SECOND = 1000;
        double secondsRemaining = cal.getTimeInMillis() - System.currentTimeMillis();
        secondsRemaining = secondsRemaining / MILLIS_PER_SECOND;
        return (int) Math.ceil(secondsRemaining);
    }

    /**
     * Midnight on day 1 of the month subtract months before the current one; 0 means this month
     * and a negative value moves forward.
     */
    public static Calendar startOfMonth(int subtract) {
        Calendar startOfMonth = Calendar.getInstance();
        if (subtract != 0) {
            startOfMonth.add(Calendar.MONTH, -subtract);
        }
        startOfMonth.set(Calendar.DAY_OF_MONTH, 1);
        startOfMonth.set(Calendar.HOUR_OF_DAY, 0);
        startOfMonth.set(Calendar.MINUTE, 0);
        startOfMonth.set(Calendar.SECOND, 0);
        startOfMonth.set(Calendar.MILLISECOND, 0);
        return startOfMonth;
    }

}
