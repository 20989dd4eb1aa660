package com.torlatro.collect.common.utils;

import com.torlatro.commons.utils.FormInfo;
import com.torlatro.commons.utils.FormMeta;

import java.util.Random;
import java.util.regex.Pattern;

public class BaseFormUtils {
    protected static final String t = "FormUtils";

    public static final String URI_KEY = "URIKey";
    protected static final String START_DELAY_RANGE_SEPARATOR = "-";

    /**
     * Retrieves the start delay in seconds from the given value, which might be a single value
     * or a range of values, e.g. v1-v2.
     *
     * @param startDelayValue The start delay value which might be a value or a range of values
     * @param defaultValueInSeconds If the value cannot be determined, this value is returned
     * @return Returns the determined start delay in seconds, or, if the value cannot
     * be determined, returns the value of defaultValueInSeconds.
     */
    public static Integer getStartDelayInSeconds(String startDelayValue, Integer defaultValueInSeconds) {
        Integer startDelay = getStartDelayInSeconds(startDelayValue);
        if (startDelay != null) {
            return startDelay;
        }

        return defaultValueInSeconds;
    }

    /**
     * Retrieves the start delay in seconds from the given value, which might be a single value
     * or a range of values, e.g. v1-v2.
     *
     * @param startDelayValue The start delay value which might be a value or a range of values
     * @return Returns the determined start delay in seconds, or, if the value cannot
     * be determined, returns null.
     */
    public static Integer getStartDelayInSeconds(String startDelayValue) {
        if (startDelayValue == null) {
            return null;
        }

        Integer startDelay = null;
        try {
            // If the start delay value is a range, randomly select the time value from the range.
            // The range is dash-delimited e.g. 30-60 i.e. start of the range - end of the range
            if (startDelayValue.contains(START_DELAY_RANGE_SEPARATOR)) {
                // Splits at the first dash. "30-60" gives 30 and 60, and the delay is drawn from
                // 30 to 60 inclusive. "-5" has an empty start and yields null.
                String rangeStartValue = startDelayValue.substring(0, startDelayValue.indexOf(START_DELAY_RANGE_SEPARATOR)).trim();
                String rangeEndValue = startDelayValue.substring(startDelayValue.indexOf(START_DELAY_RANGE_SEPARATOR) + 1).trim();

                Integer rangeStart = Integer.parseInt(rangeStartValue);
                Integer rangeEnd = Integer.parseInt(rangeEndValue);

                Random r = new Random(System.currentTimeMillis());

                // Formula for randomly generating integers in range [min, max]:
                // minimum + random * (maximum - minimum + 1)
                startDelay = rangeStart + r.nextInt(rangeEnd - rangeStart + 1);

            } else {
                // The single value is not trimmed, so " 45" yields null while "45" gives 45.
                startDelay = Integer.parseInt(startDelayValue);
            }
        } catch (IllegalArgumentException ex) {
            return null;
        }

        return startDelay;
    }

    public static boolean isTimedParameter(String param) {
        // True for null, empty, digits only, or digits-dash-digits such as "30-60"; spaces are not
        // accepted, although getStartDelayInSeconds trims range parts.
        return (param == null || param.equals("") || Pattern.matches("\\d+-\\d+", param) || Pattern.matches("\\d*", param));
    }



	public static String checkForEmpty(String text) {
		if (text == null || text.length() == 0) {
			// "..." stands in for null or empty text.
			return "...";
		} else{
		 return text;
		}
	}

    public static boolean formInfoExists(FormInfo formInfo) {
        if (formInfo == null) {
            return false;
        }

        FormMeta formMeta = formInfo.getFormMeta();
        // Form meta carrying the scto_fake_form key counts as no form.
        if (formMeta == null || formMeta.containsKey("scto_fake_form")) {
            return false;
        }

        return true;
    }
}
