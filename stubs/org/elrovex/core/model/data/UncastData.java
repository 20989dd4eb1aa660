// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.data;
public class UncastData implements IAnswerData { public UncastData(String s){} public Object getValue(){return null;} public String getDisplayText(){return null;} }
