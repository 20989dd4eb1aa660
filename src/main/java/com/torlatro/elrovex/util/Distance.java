package com.torlatro.elrovex.util;
import org.elrovex.core.util.GeoUtils;
public class Distance {
  public static final double[] EARTHS_RADIUS = {6371000.0};
  public static double calculateDistanceInMeters(GeoUtils.GPSCoordinates a, GeoUtils.GPSCoordinates b){return 0;}
}
