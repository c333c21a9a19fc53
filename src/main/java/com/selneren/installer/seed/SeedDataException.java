package com.selneren.installer.seed;

import com.selneren.installer.InstallerException;

/**
 * General class to represent any exceptions that are thrown during the loading of seed data from the updates.xml file.
 */
public class SeedDataException extends InstallerException {

	/**
	 * @param string
	 */
	public SeedDataException(String string) {
		// Leaves exceptionId at GENERIC_SEED_EXCEPTION_ID. Only the (msg, exId) constructor sets
		// another id.
		super(string);
	}

	/**
	 * @param string
	 * @param e
	 */
	public SeedDataException(String string, Throwable e) {
		super(string, e);
	}

	/**
	 * @param e
	 */
	public SeedDataException(Throwable e) {
		super(e);
	}
	
	private static final long serialVersionUID = -2687145386911286316L;
	
	/**
	 * Ids callers can read back through getExceptionId to tell kinds of failure apart without
	 * parsing the message.
	 */
	public static final int GENERIC_SEED_EXCEPTION_ID = 0;
	public static final int MISSING_REQ_ATTRIBUTE_ID = 1;
	public static final int INVALID_SEQUENCE_ID = 2;
	public static final int UNEXPECTED_ELEMENT_ID = 3;
	public static final int NO_UNIQUE_KEY_ID = 4;
	public static final int INCOMPATIBLE_MODULE_VERSIONS_ID = 5;
	public static final int INCOMPATIBLE_CSV_VERSIONS_ID = 6;
	public static final int TABLE_NAME_MISMATCH_ID = 7;
	public static final int DUPLICATE_ROWS_FOUND_ID = 8;
	public static final int INCOMPATIBLE_HEADERS_ID = 9;
	public static final int NULL_COLUMN_STRUCTURE_ID = 10;
	public static final int UNEXPECTED_DATA_TYPE_ID = 11;
	public static final int NO_DATA_FOUND_ID = 12;
	public static final int INVALID_PARAMETER_TYPE_ID = 13;
	
	private int exceptionId = GENERIC_SEED_EXCEPTION_ID;

	/**
	 * @param msg
	 * @param exId
	 */
	public SeedDataException(String msg, int exId) {
		// exId is stored as given and is not checked against the constants above.
		super(msg);
		this.exceptionId = exId;
	}

	/**
	 * @return the exceptionId
	 */
	public int getExceptionId() {
		return this.exceptionId;
	}
}
