/*
 * Exposes any object through an interface it need not implement: getProxyObject creates a JDK
 * proxy for iface, and invoke forwards each call to the target's public method with the same name
 * and parameter types.
 */
package com.ls.pf.base.utils.tools;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 以接口iface包装target：调用target上同名同参数的方法
 */
public class WrapperInvokeProxy implements InvocationHandler {

	private Object target;
	private Class iface;

	public WrapperInvokeProxy(Object target, Class iface) {
		this.target = target;
		this.iface = iface;
	}

	public Object getProxyObject() {
		return Proxy.newProxyInstance(iface.getClassLoader(), new Class[] { iface }, this);
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Looked up on every call; if no such public method exists, NoSuchMethodException is
		// raised, which the proxy reports as UndeclaredThrowableException unless the interface
		// declares it.
		Method m = target.getClass().getMethod(method.getName(), method.getParameterTypes());
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Rethrows the target's own exception so callers see it directly.
			throw e.getTargetException();
		}
	}
}
