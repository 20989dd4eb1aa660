package com.torlatro.elrovex.exception;

/**
 * Exception for errors when evaluating an inline calc() function.
 * 
 */
public class InlineCalculationException extends RuntimeException {

  /**
   * Unchecked, so it can pass through evaluation code without throws clauses.
   */
  public InlineCalculationException(String displayMessage) {
    super(displayMessage);
  }

  public InlineCalculationException(String displayMessage, Throwable cause) {
    super(displayMessage, cause);
  }

}
