/*
 * Checked exception used across the installer, carrying a short reason and an optional additional
 * reason alongside the standard message and cause. The public constants are ready-made short
 * reasons or user messages passed as the first constructor argument. The two-string constructors
 * build the message as the short reason, a colon and the additional reason. The other constructors
 * leave the additional reason null.
 */
package com.selneren.installer;

/**
 * The Class InstallerException.
 * 
 */
public class InstallerException extends Exception {
	private static final long serialVersionUID = -257657102779664444L;

	public static final String BAD_INSTALL_PROPERTY = "The property in the installer properties file has an unexpected value.";

	public static final String TARGET_REGISTRY_EXCEPTION = "Target registry exception.";
	
	public static final String TARGET_REGISTRY_NOT_FOUND_EXCEPTION = "Target registry not found exception.";

	public static final String BAD_RESOURCE_DEFINITION = "Resource definition exception.";

	public static final String COMPATIBILITY_MATRIX_EXCEPTION = "Compatibility matrix exception.";

	public static final String INSTALLER_IMAGE_PARSER_ERROR = "Installer image parsing exception.";
	
	public static final String INSTALLER_MODULE_PARSER_ERROR = "Installer module parsing exception.";

	public static final String MISSING_INTERVIEW_QUESTION = "Missing interview question.";

	public static final String DEPENDENCY_FAILED_EXCEPTION = "Dependency verification failed.";

	public static final String BAD_MODULE_INSTANCE_ACTION = "Bad module instance action.";

	public static final String MISSING_INTERVIEW_ANSWER = "Missing interview answer";

	public static final String FLAT_FILE_INTERVIEW_EXCEPTION = "Exception while loading " + 
		"interview answers from properties file";

	public static final String BAD_INTERVIEW_QUESTION_DEFINITION = "Bad interview question definition";

	public static final String INSTALLER_EXCEPTION = "Installer exception";

	public static final String START_INTERVIEW_EXCEPTION = "Start interview exception";

	public static final String PRELIMINARY_INTERVIEW_EXCEPTION = "Preliminary interview exception";

	public static final String DEPENDENCY_ALGORITHM_EXCEPTION = "Error while executing dependency algorithm";

	public static final String QUESTION_VALIDATION_EXCEPTION = "Exception raised when validating question";

	public static final String NO_CONFIG_FILE_FOUND = "Cannot find a required configuration file. Check the" +
		" log file for more details.";
	
	/**
	 * Installer passes this text to the user-visible exception when a partial install would need
	 * to install or upgrade a module.
	 */
	public static final String PARTIAL_INSTALL_VALIDATION_FAILURE = "You can only perform a partial installation" +
		" if you have the correct versions of database components installed. Please run the Standard Full Installation" +
		" to install the missing database components.";

	public static final String BAD_INTERVIEW_TEXT_PROPERTIES = "Exception raised when loading interview " +
		"questions properties files.";
	
	public static final String NOT_INITIALIZED_TEXT_PROPERTIES = "The properties have not yet been initialized.";
	
  public static final String ENV_DEPENDENCY_DEFNS_PARSER_ERROR = "Environmental dependency definitions file parsing error";
  
  public static final String ENV_DEPENDENCY_PARSER_ERROR = "Environmental dependency parsing error";
  
  public static final String ENV_DEPENDENCY_DEFNS_LOCATION_EXCEPTION = "The environmental dependency definitions file location has not yet been initialized";

  public static final String HOTFIX_WRONG_DIR_EXCEPTION = "Fix pack and hotfix installations need access to the target_registry_service.properties"
    + " file, which points to a running instance of the Target Registry Service (TRS)."
    + " Verify that the TRS is running and that you supply the correct path to the MarkView installation"
    + " directory, which contains the required file.";

	/**
	 * Null unless one of the constructors taking an additional reason was used.
	 */
	private String additionalReason = null;

	/**
	 * Set by every constructor; for the throwable-only constructor it is the cause's message,
	 * which may itself be null.
	 */
	private String shortReason = null;  

	/**
	 * Instantiates a new installer exception.
	 * 
	 * @param s
	 *            the s
	 */
	public InstallerException(String s) {
		super(s);
		this.shortReason = s;
	}

	/**
	 * Instantiates a new installer exception.
	 * 
	 * @param s
	 *            the s
	 * @param t
	 *            the t
	 */
	public InstallerException(String s, Throwable t) {
		super(s, t);
		this.shortReason = s;
	}

	/**
	 * Instantiates a new installer exception.
	 * 
	 * @param t
	 *            the t
	 */
	public InstallerException(Throwable t) {
		super(t);
		// t must not be null here, since its message is read directly.
		this.shortReason = t.getMessage();
	}

	public InstallerException(String s, String additionalReason) {
		// Example: ("Installer exception", "Could not create target directory /x") gives the
		// message "Installer exception: Could not create target directory /x", while
		// getShortReason returns only "Installer exception".
		super(s + ": " + additionalReason);
		this.additionalReason = additionalReason;
		this.shortReason = s;
	}

	public InstallerException(String s, String additionalReason, Throwable t) {
		super(s + ": " + additionalReason, t);
		this.additionalReason = additionalReason;
		this.shortReason = s;
	}

	public String getAdditionalReason() {
		return this.additionalReason;
	}

	public String getShortReason() {
		return this.shortReason;
	}	
}
