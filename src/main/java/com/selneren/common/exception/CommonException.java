package com.selneren.common.exception;

/**
 * Checked exception of the common classes. The message is the short reason (or code) of the failure;
 * the additional reason holds its details.
 */
public class CommonException extends Exception {
	private static final long serialVersionUID = 4508763525474913375L;

	public static final String CANNOT_OPEN_FILE = "Cannot open file.";

	private String additionalReason = "";

	public CommonException(String s) {
		super(s);
	}

	public CommonException(String s, Throwable t) {
		super(s, t);
	}

	public CommonException(String code, String additionalReason) {
		super(code);
		this.additionalReason = additionalReason;
	}

	/**
	 * @return the details of the failure, an empty string if there are none.
	 */
	public String getAdditionalReason() {
		return additionalReason;
	}
}
