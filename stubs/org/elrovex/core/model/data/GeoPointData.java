// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.data;
public class GeoPointData implements IAnswerData { public GeoPointData(){} public GeoPointData(double[] parts){} public GeoPointData cast(UncastData d){return null;} public double getPart(int i){return 0;} public Object getValue(){return null;} public String getDisplayText(){return null;} }
