/*
 * Exception for failures in the AntInstaller-based interview, with shared message constants that
 * callers pass as the message text. Only the (msg, reason) constructor stores a separate reason,
 * which getAdditionalReason returns; every other constructor leaves it null.
 */
package com.selneren.installer.antinstaller;

import com.selneren.installer.InstallerException;

public class AntInstallerException extends InstallerException {

	private static final long serialVersionUID = -247794026720406L;
	public static String PROPERTY_FILE_NOT_EXIST = "There is an exception when reading the property file (ant.install.properties). It should have been automatically generated after the interview.";
	public static String ANTINSTALLER_EXCEPTION = "Exception from AntInstaller itself:";
	public static String COMPONENT_TYPE_NOT_SUPPORTED = "This type of component is NOT supported!";
	public static String NULL_COMPONENT = "The component object is null! You should assign the component value first!";
	public static String INCONSISTENT_OPTION_VALUE_TEXT = "The number of option text is different from the number of options!";
	private String additionalReason = null;

	public AntInstallerException(String msg) {
		super(msg);
	}

	public AntInstallerException(String msg, Throwable th) {
		super(msg, th);
	}

	/**
	 * Example: ("Bad value", "port") gives the message "Bad value: port" and the additional reason
	 * "port".
	 */
	public AntInstallerException(String msg, String reason) {
		super(msg + ": " + reason);
		this.additionalReason = reason;
	}

	public AntInstallerException(Throwable th) {
		super(th);
	}

	@Override
	public String getAdditionalReason() {
		return additionalReason;
	}
}
