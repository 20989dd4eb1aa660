// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.core.services;

import java.util.HashMap;
import java.util.Map;

/** The device and user properties that property('name') reads, set by the app. */
public class PropertyManager {
  private static final PropertyManager INSTANCE = new PropertyManager();
  private final Map<String, String> properties = new HashMap<>();

  public static PropertyManager __(){return INSTANCE;}
  public String getSingularProperty(String name){return properties.get(name);}
  public void setProperty(String name, String value){properties.put(name, value);}
}
