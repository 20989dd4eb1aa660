package com.torlatro.elrovex.util;

import org.elrovex.core.util.GeoUtils;

/**
 * Great-circle distances between GPS points.
 */
public class Distance {
  /** Earth's mean radius in metres. */
  public static final double[] EARTHS_RADIUS = {6371000.0};

  /** The haversine distance in metres. */
  public static double calculateDistanceInMeters(GeoUtils.GPSCoordinates a, GeoUtils.GPSCoordinates b) {
    double dLat = Math.toRadians(b.latitude - a.latitude);
    double dLon = Math.toRadians(b.longitude - a.longitude);
    double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
        + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    return 2 * EARTHS_RADIUS[0] * Math.asin(Math.min(1, Math.sqrt(h)));
  }
}
