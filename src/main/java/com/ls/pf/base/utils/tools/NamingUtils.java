package com.ls.pf.base.utils.tools;

import javax.naming.InitialContext;

/**
 * JNDI查找
 */
public class NamingUtils {

	public Object lookup(String name) {
		try {
			return new InitialContext().lookup(name);
		} catch (Exception e) {
			return null;
		}
	}

	public Object lookup(String name, Class type) {
		Object value = lookup(name);
		return type.isInstance(value) ? value : null;
	}
}
