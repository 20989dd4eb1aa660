// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.debug;
public class Event { public String getDisplayMessage(){return null;} public String asLogLine(){return null;} }
