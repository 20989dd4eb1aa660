// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.data;
import org.elrovex.core.model.data.helper.Selection;
public class SelectOneData implements IAnswerData { public SelectOneData(){} public SelectOneData(Selection s){} public SelectOneData cast(UncastData d){return null;} public Object getValue(){return null;} public String getDisplayText(){return null;} }
