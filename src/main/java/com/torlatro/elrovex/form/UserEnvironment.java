/*
 * Holds an optional timezone offset in minutes, built through create() and a chaining setter; null
 * until set.
 */
package com.torlatro.elrovex.form;

public class UserEnvironment {

  private Integer timezoneOffsetMinutes;

  private UserEnvironment() {}

  public static UserEnvironment create() {
    return new UserEnvironment();
  }

  public Integer getTimezoneOffsetMinutes() {
    return timezoneOffsetMinutes;
  }

  public UserEnvironment withTimezoneOffset(Integer timezoneOffset) {
    this.timezoneOffsetMinutes = timezoneOffset;
    return this;
  }
}
