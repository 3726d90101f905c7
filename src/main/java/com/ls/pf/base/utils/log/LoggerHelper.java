/*
 * Adapts a java.util.logging Logger to ILogger, mapping debug to FINE and error to SEVERE.
 */
package com.ls.pf.base.utils.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ILogger over java.util.logging
 */
public class LoggerHelper implements ILogger {

	private Logger logger;

	private LoggerHelper(Logger logger) {
		this.logger = logger;
	}

	public static ILogger getLogger(Class clazz) {
		// Each call returns a new wrapper, but java.util.logging hands back the same Logger for
		// the same name.
		return getLogger(clazz.getName());
	}

	public static ILogger getLogger(String name) {
		return new LoggerHelper(Logger.getLogger(name));
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public void debug(Object message) {
		debug(message, null);
	}

	public void debug(Object message, Throwable t) {
		logger.log(Level.FINE, String.valueOf(message), t);
	}

	public void error(Object message) {
		// When the message itself is a Throwable it is also passed as the thrown value, so its
		// stack trace is logged.
		error(message, message instanceof Throwable ? (Throwable) message : null);
	}

	public void error(Object message, Throwable t) {
		logger.log(Level.SEVERE, String.valueOf(message), t);
	}
}
