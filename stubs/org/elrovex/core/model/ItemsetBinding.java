// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.model;
import java.util.List;
public class ItemsetBinding { public List<SelectChoice> getChoices(){return null;} }
