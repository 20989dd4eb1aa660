// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.data;
public class DateData implements IAnswerData { public DateData(java.util.Date v){} public Object getValue(){return null;} public String getDisplayText(){return null;} }
