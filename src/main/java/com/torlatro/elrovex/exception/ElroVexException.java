package com.torlatro.elrovex.exception;

/**
 * Wraps exceptions thrown for ElroVex-related events.
 * 
 */
public class ElroVexException extends Exception {

  /**
   * Uses the cause's simple class name when the cause has no message. The cause must be non-null.
   */
  public ElroVexException(Throwable cause) {
    super(cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage(), cause);
  }

}
