package com.torlatro.elrovex.exception;

/**
 * A regular expression that took too long on a text, such as one that backtracks without end.
 */
public class BadRegexExecutionException extends RuntimeException {
  public BadRegexExecutionException(String text, String regex) {
    super("The regular expression '" + regex + "' took too long to evaluate on '" + text + "'.");
  }
}
