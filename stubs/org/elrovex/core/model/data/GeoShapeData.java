// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.data;
import java.util.List;
public class GeoShapeData implements IAnswerData { public List<GeoPointData> points; public GeoShapeData(){} public GeoShapeData cast(UncastData d){return null;} public Object getValue(){return null;} public String getDisplayText(){return null;} }
