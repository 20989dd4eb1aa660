// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.data;
public class IntegerData implements IAnswerData { public IntegerData(int v){} public Object getValue(){return null;} public String getDisplayText(){return null;} }
