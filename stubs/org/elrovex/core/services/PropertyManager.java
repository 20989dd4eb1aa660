// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.services;
public class PropertyManager {
  public static PropertyManager __(){return null;}
  public String getSingularProperty(String name){return null;}
}
