package com.selneren.common.db;

/**
 * Thrown when a property used by a sql script has not been declared.
 */
public class MissingPropertyException extends RuntimeException {

	private static final long serialVersionUID = 4681528377825234201L;

	/**
	 * Unchecked, so a script run can throw it without declaring it; the name appears in brackets.
	 */
	public MissingPropertyException(String variableName) {
		super("Property [" + variableName + "] is not declared prior to running sql script.");
	}
}
