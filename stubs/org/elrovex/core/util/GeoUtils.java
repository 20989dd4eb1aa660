// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.util;
import java.util.List;
public class GeoUtils {
  public static class GPSCoordinates { public GPSCoordinates(double lat, double lon){} }
  public static double calculateAreaOfGPSPolygonOnEarthInSquareMeters(List<GPSCoordinates> points){return 0;}
}
