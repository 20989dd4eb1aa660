// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.data;
import java.util.List;
import org.elrovex.core.model.data.helper.Selection;
public class SelectMultiData implements IAnswerData { public SelectMultiData(){} public SelectMultiData(List<Selection> s){} public SelectMultiData cast(UncastData d){return null;} public Object getValue(){return null;} public String getDisplayText(){return null;} }
