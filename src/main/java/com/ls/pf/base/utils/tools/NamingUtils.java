/*
 * Looks up JNDI names with a fresh InitialContext per call and closes it afterwards; any lookup
 * failure, or a value of the wrong type, yields null.
 */
package com.ls.pf.base.utils.tools;

import javax.naming.InitialContext;

/**
 * JNDI查找
 */
public class NamingUtils {

	public Object lookup(String name) {
		InitialContext context = null;
		try {
			context = new InitialContext();
			return context.lookup(name);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (context != null) {
					context.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public Object lookup(String name, Class type) {
		Object value = lookup(name);
		return type.isInstance(value) ? value : null;
	}
}
