// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.data;

import java.util.ArrayList;
import java.util.List;

/** Points separated by ";" in its text. */
public class GeoShapeData implements IAnswerData {
  public List<GeoPointData> points = new ArrayList<>();
  public GeoShapeData(){}

  public GeoShapeData cast(UncastData d) {
    GeoShapeData shape = new GeoShapeData();
    for (String point : d.getString().split(";")) {
      if (point.trim().length() > 0) {
        shape.points.add(new GeoPointData().cast(new UncastData(point)));
      }
    }
    return shape;
  }

  public Object getValue(){return points;}

  public String getDisplayText() {
    StringBuilder sb = new StringBuilder();
    for (GeoPointData p : points) {
      sb.append(sb.length() > 0 ? "; " : "").append(p.getDisplayText());
    }
    return sb.toString();
  }

  public UncastData uncast(){return new UncastData(getDisplayText());}
}
