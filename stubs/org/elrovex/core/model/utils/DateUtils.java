// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import com.torlatro.elrovex.form.UserEnvironment;

/** Dates in the device's time zone: the XML text forms, days since the epoch, format-date(). */
public class DateUtils {
  public static final long DAY_IN_MS = 86400000L;
  public static final int FORMAT_ISO8601 = 1;
  public static final int FORMAT_DATE = 2;
  public static final int FORMAT_TIME = 3;
  public static final int FORMAT_DATE_TIME = 4;

  private static final Pattern DATE_TIME = Pattern.compile(
      "(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,3})\\d*)?)?(Z|[+-]\\d{2}(?::?\\d{2})?)?)?");

  /** Local midnight of the day. */
  public static Date roundDate(Date d) {
    Calendar c = Calendar.getInstance();
    c.setTime(d);
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTime();
  }

  /** Days since 1970-01-01 in local time, with the time of day as the fraction. */
  public static Double fractionalDaysSinceEpoch(Date d) {
    return (d.getTime() + TimeZone.getDefault().getOffset(d.getTime())) / (double) DAY_IN_MS;
  }

  public static int daysSinceEpoch(Date d) {
    return (int) Math.floor(fractionalDaysSinceEpoch(d));
  }

  /**
   * FORMAT_DATE "2024-03-05", FORMAT_TIME "14:30:00.000+01:00", FORMAT_DATE_TIME both joined
   * by "T". FORMAT_ISO8601, the XPath string of a date, gives the date alone at local midnight
   * (as today() and date() give) and the date-time otherwise.
   */
  public static String formatDate(Date d, int format) {
    if (format == FORMAT_ISO8601) {
      format = roundDate(d).equals(d) ? FORMAT_DATE : FORMAT_DATE_TIME;
    }
    String pattern = format == FORMAT_DATE ? "yyyy-MM-dd" : format == FORMAT_TIME ? "HH:mm:ss.SSSXXX" : "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    return new SimpleDateFormat(pattern, Locale.US).format(d);
  }

  /**
   * format-date(): %Y year, %y two-digit year, %m month (01), %n month (1), %b month name, %d day
   * (01), %e day (1), %H hour (01), %h hour (1), %M minute, %S second, %3 milliseconds, %a
   * weekday name. Any other character is copied.
   */
  public static String format(Date d, String format) {
    Calendar c = Calendar.getInstance();
    c.setTime(d);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < format.length(); i++) {
      char ch = format.charAt(i);
      if (ch != '%' || i + 1 == format.length()) {
        sb.append(ch);
        continue;
      }
      switch (ch = format.charAt(++i)) {
        case 'Y': sb.append(String.format(Locale.US, "%04d", c.get(Calendar.YEAR))); break;
        case 'y': sb.append(String.format(Locale.US, "%02d", c.get(Calendar.YEAR) % 100)); break;
        case 'm': sb.append(String.format(Locale.US, "%02d", c.get(Calendar.MONTH) + 1)); break;
        case 'n': sb.append(c.get(Calendar.MONTH) + 1); break;
        case 'b': sb.append(new SimpleDateFormat("MMM", Locale.getDefault()).format(d)); break;
        case 'd': sb.append(String.format(Locale.US, "%02d", c.get(Calendar.DAY_OF_MONTH))); break;
        case 'e': sb.append(c.get(Calendar.DAY_OF_MONTH)); break;
        case 'H': sb.append(String.format(Locale.US, "%02d", c.get(Calendar.HOUR_OF_DAY))); break;
        case 'h': sb.append(c.get(Calendar.HOUR_OF_DAY)); break;
        case 'M': sb.append(String.format(Locale.US, "%02d", c.get(Calendar.MINUTE))); break;
        case 'S': sb.append(String.format(Locale.US, "%02d", c.get(Calendar.SECOND))); break;
        case '3': sb.append(String.format(Locale.US, "%03d", c.get(Calendar.MILLISECOND))); break;
        case 'a': sb.append(new SimpleDateFormat("EEE", Locale.getDefault()).format(d)); break;
        default: sb.append(ch);
      }
    }
    return sb.toString();
  }

  public static Date dateAdd(Date d, int days) {
    return org.apache.commons.lang3.time.DateUtils.addDays(d, days);
  }

  /** Local midnight of the day; the month counts from 1. */
  public static Date getDate(int year, int month, int day) {
    Calendar c = Calendar.getInstance();
    c.clear();
    c.set(year, month - 1, day);
    return c.getTime();
  }

  /**
   * Reads "2024-03-05" (local midnight) or a date-time such as "2024-03-05T14:30:00.000+01:00"
   * (local time without a zone); null if the text is neither.
   */
  public static Date parseDateTime(String s) {
    Matcher m = DATE_TIME.matcher(s.trim());
    if (!m.matches()) {
      return null;
    }
    String zone = m.group(8);
    Calendar c = Calendar.getInstance(zone == null ? TimeZone.getDefault()
        : TimeZone.getTimeZone("GMT" + (zone.equals("Z") ? "" : zone)));
    c.clear();
    c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));
    for (int i = 4; i <= 7; i++) {
      String v = m.group(i) == null ? "0" : i == 7 ? (m.group(7) + "00").substring(0, 3) : m.group(i);
      c.set(new int[] {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}[i - 4], Integer.parseInt(v));
    }
    return c.getTime();
  }

  /** The fraction of the day passed at d, in the user's time zone offset or else the device's. */
  public static double decimalTimeOfLocalDay(Date d, UserEnvironment env) {
    long offset = env != null && env.getTimezoneOffsetMinutes() != null ? env.getTimezoneOffsetMinutes() * 60000L
        : TimeZone.getDefault().getOffset(d.getTime());
    return Math.floorMod(d.getTime() + offset, DAY_IN_MS) / (double) DAY_IN_MS;
  }

  /** Splits at each delimiter; combineMultipleDelimiters drops the empty pieces. "" has none. */
  public static List<String> split(String str, String delimiter, boolean combineMultipleDelimiters) {
    List<String> pieces = new ArrayList<>();
    if (str == null) {
      return pieces;
    }
    Collections.addAll(pieces, StringUtils.splitByWholeSeparatorPreserveAllTokens(str, delimiter));
    if (combineMultipleDelimiters) {
      pieces.removeIf(String::isEmpty);
    }
    return pieces;
  }
}
