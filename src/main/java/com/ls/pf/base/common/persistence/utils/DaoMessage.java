/*
 * Serializable result of a stored-procedure call: a success flag and a message text, both fixed at
 * construction.
 */
package com.ls.pf.base.common.persistence.utils;

import java.io.Serializable;

/**
 * 存储过程调用结果
 */
public class DaoMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean success;
	private String message;

	public DaoMessage(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
