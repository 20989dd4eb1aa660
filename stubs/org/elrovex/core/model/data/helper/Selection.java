// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model.data.helper;
import org.elrovex.core.model.SelectChoice;
public class Selection { public SelectChoice choice; public Selection(SelectChoice c){} public String getValue(){return null;} }
