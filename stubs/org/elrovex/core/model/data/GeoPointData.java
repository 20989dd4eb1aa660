// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.data;

import java.util.List;

import org.elrovex.core.model.utils.DateUtils;

/** A point: latitude, longitude and optionally altitude and accuracy; text "lat lon alt acc". */
public class GeoPointData implements IAnswerData {
  private double[] parts;
  public GeoPointData(){}
  public GeoPointData(double[] parts){this.parts = parts.clone();}

  /** Reads "lat lon [alt [acc]]"; anything else throws. */
  public GeoPointData cast(UncastData d) {
    List<String> tokens = DateUtils.split(d.getString().trim(), " ", true);
    if (tokens.size() < 2 || tokens.size() > 4) {
      throw new IllegalArgumentException("not a geopoint: " + d.getString());
    }
    double[] p = new double[tokens.size()];
    for (int i = 0; i < p.length; i++) {
      p[i] = Double.parseDouble(tokens.get(i));
    }
    return new GeoPointData(p);
  }

  /** Throws ArrayIndexOutOfBoundsException for a part the point lacks. */
  public double getPart(int i){return parts[i];}
  public Object getValue(){return parts.clone();}

  public String getDisplayText() {
    StringBuilder sb = new StringBuilder();
    for (double p : parts) {
      sb.append(sb.length() > 0 ? " " : "").append(p);
    }
    return sb.toString();
  }

  public UncastData uncast(){return new UncastData(getDisplayText());}
}
