package com.torlatro.elrovex.external;

/**
 * The base class for all external data exceptions.
 * 
 */
public class ExternalDataException extends RuntimeException {

  /**
   * Unchecked base type, so callers need not declare external data failures.
   */
  public ExternalDataException(String displayMessage) {
    super(displayMessage);
  }

  public ExternalDataException(String displayMessage, Throwable cause) {
    super(displayMessage, cause);
  }

}
