// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.utils;
import java.util.Date;
import java.util.List;
import com.torlatro.elrovex.form.UserEnvironment;
public class DateUtils {
  public static final long DAY_IN_MS = 86400000L;
  public static final int FORMAT_ISO8601 = 1;
  public static Date roundDate(Date d){return null;}
  public static Double fractionalDaysSinceEpoch(Date d){return null;}
  public static int daysSinceEpoch(Date d){return 0;}
  public static String formatDate(Date d, int format){return null;}
  public static String format(Date d, String format){return null;}
  public static Date dateAdd(Date d, int days){return null;}
  public static Date getDate(int year, int month, int day){return null;}
  public static Date parseDateTime(String s){return null;}
  public static double decimalTimeOfLocalDay(Date d, UserEnvironment env){return 0;}
  public static List<String> split(String str, String delimiter, boolean combineMultipleDelimiters){return null;}
}
