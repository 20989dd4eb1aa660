// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.data;

import java.util.ArrayList;
import java.util.List;

import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.utils.DateUtils;

/** Chosen values; their text is the values separated by spaces. */
public class SelectMultiData implements IAnswerData {
  private List<Selection> value;
  public SelectMultiData(){}
  public SelectMultiData(List<Selection> s){value = s;}

  public SelectMultiData cast(UncastData d) {
    List<Selection> list = new ArrayList<>();
    for (String v : DateUtils.split(d.getString(), " ", true)) {
      list.add(new Selection(v));
    }
    return new SelectMultiData(list);
  }

  public Object getValue(){return value;}

  public String getDisplayText() {
    StringBuilder sb = new StringBuilder();
    for (Selection s : value) {
      sb.append(sb.length() > 0 ? " " : "").append(s.getValue());
    }
    return sb.toString();
  }

  public UncastData uncast(){return new UncastData(getDisplayText());}
}
