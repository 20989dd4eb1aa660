package com.torlatro.elrovex.external;

/**
 * A database to be used for external data was not found.
 * 
 */
public class ExternalDataNotFoundException extends ExternalDataException {

  /**
   * Catching ExternalDataException also catches this subtype.
   */
  public ExternalDataNotFoundException(String displayMessage) {
    super(displayMessage);
  }

  public ExternalDataNotFoundException(String displayMessage, Throwable cause) {
    super(displayMessage, cause);
  }

}
