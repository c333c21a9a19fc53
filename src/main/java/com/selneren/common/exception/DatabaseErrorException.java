package com.selneren.common.exception;

/**
 * Raised when the database or its DataSource cannot be reached.
 */
public class DatabaseErrorException extends Exception {
	private static final long serialVersionUID = -6286517093641716170L;

	private final long errorCode;

	public DatabaseErrorException(long errorCode, String s, Throwable t) {
		super(s, t);
		this.errorCode = errorCode;
	}

	public long getErrorCode() {
		return errorCode;
	}
}
