// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.data;

import java.util.Date;

import org.elrovex.core.model.utils.DateUtils;

public class DateTimeData implements IAnswerData {
  private final Date value;
  public DateTimeData(Date v){value = v;}
  public Object getValue(){return value;}
  public String getDisplayText(){return DateUtils.formatDate(value, DateUtils.FORMAT_DATE_TIME);}
  public UncastData uncast(){return new UncastData(getDisplayText());}
}
