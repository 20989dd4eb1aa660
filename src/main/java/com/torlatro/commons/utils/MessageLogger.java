/*
 * Logging contract with four levels; one error variant also carries an exception.
 */
package com.torlatro.commons.utils;

/**
 * Interface for application-component specific loggers
 * 
 */
public interface MessageLogger
	{

	void debug(String msg);

	void error(String msg);

	void error(String msg, Exception exception);

	void info(String msg);

	void warn(String msg);

	}
