/*
 * Error variant of PlatformException that passes code, optional message parameters, cause and
 * source class unchanged to the parent constructors.
 */
package com.ls.pf.base.exception;

/**
 * 平台错误
 */
public class PlatformError extends PlatformException {
	private static final long serialVersionUID = 1L;

	public PlatformError(String code, Class source) {
		super(code, source);
	}

	public PlatformError(String code, Throwable cause, Class source) {
		super(code, cause, source);
	}

	public PlatformError(String code, String[] params, Throwable cause, Class source) {
		super(code, params, cause, source);
	}
}
