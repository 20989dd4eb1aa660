// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.debug;

/** A step of loading, evaluating or saving a form, for progress and debug logs. */
public class Event {
  private final String message;
  public Event(String message){this.message = message;}
  public String getDisplayMessage(){return message;}
  public String asLogLine(){return System.currentTimeMillis() + " " + message;}
}
