// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.util;

import java.util.List;

public class GeoUtils {
  public static final double EARTH_RADIUS_METERS = 6378137.0;

  public static class GPSCoordinates {
    public final double latitude, longitude;

    public GPSCoordinates(double lat, double lon) {
      latitude = lat;
      longitude = lon;
    }
  }

  /** The area a closed polygon of points encloses on a spherical earth. */
  public static double calculateAreaOfGPSPolygonOnEarthInSquareMeters(List<GPSCoordinates> points) {
    double sum = 0;
    for (int i = 0; i < points.size(); i++) {
      GPSCoordinates p = points.get(i), q = points.get((i + 1) % points.size());
      sum += Math.toRadians(q.longitude - p.longitude)
          * (2 + Math.sin(Math.toRadians(p.latitude)) + Math.sin(Math.toRadians(q.latitude)));
    }
    return Math.abs(sum * EARTH_RADIUS_METERS * EARTH_RADIUS_METERS / 2);
  }
}
