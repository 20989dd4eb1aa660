/*
 * Static helpers for form questions. They check appearance attributes, with containsAppearance
 * building on splitTrimmed. They turn raw values into typed answer objects by switching on a
 * numeric data type code. They also read a repeat count out of an answer. Conversion failures
 * surface as RuntimeExceptions whose message quotes the offending value.
 */
package com.torlatro.elrovex.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.condition.Recalculate;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.DecimalData;
import org.elrovex.core.model.data.GeoPointData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.IntegerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.data.UncastData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeReference;

public final class Utils {

  /**
   * Matches "search(" followed by at least one character and a later ")".
   */
  public static final Pattern SEARCH_FUNCTION_REGEX = Pattern.compile("search\\(.+\\)");

  /**
   * Gets the appearance attribute of the given question and parses it to see
   * whether the choices of the question are pre-loaded using the search()
   * function.
   *
   * @param questionDef The question definition to be checked.
   * @return True if the given question uses the search() function for the
   *         loading of its choices. False otherwise.
   */
  public static boolean areChoicesPreloadedUsingSearchFunction(final QuestionDef questionDef) {
    String appearance = questionDef.getAppearanceAttr();

    // A missing appearance is treated as empty, so the result is false rather than a
    // NullPointerException.
    if (appearance == null) {
      appearance = "";
    }

    final Matcher matcher = SEARCH_FUNCTION_REGEX.matcher(appearance);

    // find rather than matches, so the call may sit among other appearance words, as in "minimal
    // search('x')".
    return matcher.find();
  }

  /**
   * Returns null for null, empty-string or NaN Double input. Otherwise it builds the answer type
   * chosen by dataType. Code 1 and any code not listed are handed to Recalculate.wrapData.
   */
  public static IAnswerData wrapData(final Object val, final int dataType) {
    if (val == null || val instanceof String && ((String) val).length() == 0 ||
            val instanceof Double && ((Double) val).isNaN()) {
      // val is '', null, or NaN
      return null;
    }

    // Used by the string-based cases and by every error message; a Boolean becomes "true" or
    // "false".
    final String sval = String.valueOf(val); // stringified value

    IAnswerData data;

    switch (dataType) {
      // These four codes all keep the stringified value unchanged.
      case -1:
      case 0:
      case 11:
      case 12:
        data = new StringData(sval);
        break;
      case 2:
        // Booleans map to 1 for true and 0 for false, here and in the decimal and long cases.
        if (val instanceof Boolean) {
          data = new IntegerData(getBooleanAsInteger((Boolean) val));
        } else {
          try {
            final double doubleValue = Double.parseDouble(sval);
            // The cast truncates toward zero, so "3.9" becomes 3. The range check runs on the long
            // so that "3000000000" is rejected instead of wrapping.
            final long longValue = (long) doubleValue;

            // Check if the double can be converted to an integer.
            // If not, then throw an exception telling the user what happened.
            if (java.lang.Integer.MAX_VALUE >= longValue &&
                    java.lang.Integer.MIN_VALUE <= longValue){
              data = new IntegerData((int) doubleValue);
            } else {
              throw new RuntimeException("'" + sval + "' is too big to convert to an integer.");
            }
          } catch (final NumberFormatException nfe) {
            throw new RuntimeException("'" + sval + "' can not convert to an integer. Consider" +
                    " surrounding the formula with the int() function.");
          }
        }
        break;
      case 3:
        if (val instanceof Boolean) {
          data = new DecimalData(getBooleanAsInteger((Boolean) val));
        } else {
          Double result;

          try {
            result = Double.parseDouble(sval);

            // parseDouble accepts "Infinity" and turns overflow such as "1e400" into infinity, so
            // both are rejected here.
            if (result.isInfinite()) {
              throw new RuntimeException("'" + sval +
                      "' is too big to convert to an decimal number.");
            } else if (result.isNaN()) {
              throw new RuntimeException("'" + sval + "' is not a decimal number (NaN).");
            }

            data = new DecimalData(result);
          } catch (NumberFormatException nfe) {
            throw new RuntimeException("'" + sval + "' can not convert to a decimal number." +
                    " Consider surrounding the formula with the number() function.");
          }
        }
        break;
      case 5:
        // The time, date and date-time codes accept only Date instances; strings are never parsed.
        if (val instanceof Date) {
          data = new TimeData((Date) val);
        } else {
          throw new RuntimeException("'" + sval + "' can not convert to a time object.");
        }
        break;
      case 4:
        if (val instanceof Date) {
          data = new DateData((Date) val);
        } else {
          throw new RuntimeException("'" + sval + "' can not convert to a date object.");
        }
        break;
      case 6:
        if (val instanceof Date) {
          data = new DateTimeData((Date) val);
        } else {
          throw new RuntimeException("'" + sval + "' can not convert to a date-time object.");
        }
        break;
      case 7:
        // The select codes wrap the string in UncastData and let the target type parse it.
        data = new SelectOneData().cast(new UncastData(sval));
        break;
      case 8:
        data = new SelectMultiData().cast(new UncastData(sval));
        break;
      case 10:
        // Limiting to a max of 4 parts
        StringTokenizer tok = new StringTokenizer(sval, " ");
        int count = tok.countTokens();
        if (count < 3) {
          throw new RuntimeException("'" + sval +
                  "' can not convert to geopoint data; it needs at least 3 metrics.");
        } else {
          if (count > 4)
            count = 4;
          double[] parts = new double[count];
          for (int ii = 0; ii < count; ii++) {
            String ss = tok.nextToken();
            try {
              parts[ii] = Double.parseDouble(ss);
            } catch (final NumberFormatException nfe) {
              throw new RuntimeException("'" + sval +
                      "' can not convert to geopoint data; '" + ss + "' is not a number.");
            }
          }
          data = new GeoPointData(parts);
        }
        break;
      case 13:
        if (val instanceof Boolean) {
          data = new LongData(getBooleanAsInteger((Boolean) val));
        } else {
          try {
            final double precheck = Double.parseDouble(sval);
            // The bounds are float literals near 9.22e18. "1e19" is rejected, while values inside
            // are truncated by the long cast.
            if (9223372036854775807f >= precheck &&
                    -9223372036854775807f <= precheck) {
              data = new LongData((long) precheck);
            } else {
              throw new RuntimeException("'" + sval + "' is too big to convert to an long number.");
            }
          } catch (final NumberFormatException nfe) {
            throw new RuntimeException("'" + sval + "' can not convert to an long number.");
          }
        }
        break;
      case 1:
      default:
        data = Recalculate.wrapData(val, dataType);
        break;
    }

    return data;
  }

  private static int getBooleanAsInteger(Boolean val) {
    return val.booleanValue() ? 1 : 0;
  }

  /**
   * Returns 0 for null data, a null value, a blank string, infinity or NaN. Otherwise it truncates
   * the parsed number, so "2.7" gives 2 and "-1" gives -1. intValue saturates, so "1e10" gives
   * Integer.MAX_VALUE. Non-numeric text throws.
   */
  public static int resolveCountReferenceValue(IAnswerData data, GroupDef repeats) {
    int repeatCount = 0;
    if (data != null) {
      Object dataValue = data.getValue();
      if (dataValue != null) {
        String stringDataValue = String.valueOf(dataValue);

        if (stringDataValue.trim().length() != 0) {
          // Note that we don't have to catch NullPointerException
          // since at this point the value can not be null (see above)
          try {
            Double repeats_dbl = Double.parseDouble(stringDataValue);
            if (!repeats_dbl.isInfinite() && !repeats_dbl.isNaN()) {
              repeatCount = repeats_dbl.intValue();
            }
          } catch (NumberFormatException e) {
            // The repeat's bind reference is unpacked only to name it in the error message.
            TreeReference repeatRef = FormInstance.unpackReference(repeats.getBind());
            throw new RuntimeException("Cannot determine the repeat_count for " +
                    repeatRef.getNameLast() + ". " +
                    stringDataValue + " is not a valid value.");
          }
        }
      }
    }
    return repeatCount;
  }

  /**
   * Case-insensitive whole-word match. "Minimal Quick" with "quick" is true, with "quic" false.
   * The query itself is not trimmed.
   */
  public static boolean containsAppearance(String appearance, String query) {
    if (appearance == null || query == null) {
      return false;
    } else {
      final List<String> tokensList = splitTrimmed(appearance.toLowerCase().trim(), " ");
      return tokensList.contains(query.toLowerCase());
    }
  }

  /**
   * Each character of setOfCharacters is a delimiter. Tokens are trimmed and blanks dropped, so "
   * a , ,b" split on "," gives ["a","b"].
   */
  public static List<String> splitTrimmed(String text, String setOfCharacters) {
    final List<String> result = new ArrayList<String>();
    final StringTokenizer st = new StringTokenizer(text, setOfCharacters);
    while (st.hasMoreTokens()) {
      final String unit = st.nextToken().trim();
      if (unit.length() > 0) {
        result.add(unit);
      }
    }
    return result;
  }

}
