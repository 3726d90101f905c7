/*
 * Unchecked exception carrying an error code, optional message parameters and the class that
 * raised it. The shorter constructors delegate to the full one, which builds the message text from
 * code, parameters and cause before storing the three fields for the getters.
 */
package com.ls.pf.base.exception;

/**
 * 平台异常：带错误码、参数与来源类
 */
public class PlatformException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private String code;
	private String[] params;
	private Class source;

	public PlatformException(String code, Class source) {
		this(code, null, null, source);
	}

	public PlatformException(String code, Throwable cause, Class source) {
		this(code, null, cause, source);
	}

	public PlatformException(String code, String[] params, Throwable cause, Class source) {
		super(buildMessage(code, params, cause), cause);
		this.code = code;
		this.params = params;
		this.source = source;
	}

	private static String buildMessage(String code, String[] params, Throwable cause) {
		// String.valueOf makes a null code print as "null"; e.g. code E01, params {a, b} and an
		// IOException cause give "E01: a, b (java.io.IOException: ...)".
		StringBuilder buf = new StringBuilder(String.valueOf(code));
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				buf.append(i == 0 ? ": " : ", ").append(params[i]);
			}
		}
		if (cause != null) {
			buf.append(" (").append(cause).append(')');
		}
		return buf.toString();
	}

	public String getCode() {
		return code;
	}

	public String[] getParams() {
		return params;
	}

	public Class getSource() {
		return source;
	}
}
