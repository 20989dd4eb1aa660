package com.torlatro.elrovex.util;

import java.math.BigDecimal;
import java.text.NumberFormat;

/**
 * Display formatting of numbers.
 */
public class FormatUtils {
  /**
   * Groups the digits as the device's locale does and keeps the decimals as given:
   * "1234567.50" gives "1,234,567.50" in English. Text that is no number throws
   * NumberFormatException.
   */
  public static String formatNumber(String number) {
    BigDecimal value = new BigDecimal(number.trim());
    NumberFormat format = NumberFormat.getNumberInstance();
    format.setMinimumFractionDigits(Math.max(value.scale(), 0));
    format.setMaximumFractionDigits(Math.max(value.scale(), 0));
    return format.format(value);
  }
}
