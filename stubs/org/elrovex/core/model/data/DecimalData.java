// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.data;

import java.math.BigDecimal;

public class DecimalData implements IAnswerData {
  private final Double value;
  public DecimalData(double v){value = v;}
  public DecimalData(Double v){value = v;}
  public Object getValue(){return value;}

  /** Plain decimal notation without trailing zeros: 2.50 gives "2.5", 1e10 "10000000000". */
  public String getDisplayText() {
    return value.isNaN() || value.isInfinite() ? value.toString() : BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
  }

  public UncastData uncast(){return new UncastData(getDisplayText());}
}
