package com.selneren.common.exception;

/**
 * Raised when the application server platform the code runs in cannot be identified.
 */
public class UnknownPlatformException extends DatabaseErrorException {
	private static final long serialVersionUID = 2213412064916389437L;

	public UnknownPlatformException(String s, Throwable t) {
		super(0L, s, t);
	}
}
