/*
 * Minimal logging contract: debug and error messages, each optionally with a throwable, plus a
 * debug-level check.
 */
package com.ls.pf.base.utils.log;

public interface ILogger {

	public boolean isDebugEnabled();

	public void debug(Object message);

	public void debug(Object message, Throwable t);

	public void error(Object message);

	public void error(Object message, Throwable t);
}
