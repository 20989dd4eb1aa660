package com.torlatro.commons.audit;

/**
 * Told of each audit failure while the instance is saved at a save point, where the save itself
 * goes on.
 */
public interface AuditingSavePointExceptionHandler {

	void handle(Exception e);

}
