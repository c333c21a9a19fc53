package com.selneren.installer.resource;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.UserVisibleException;

import java.io.File;
import java.util.List;

/**
 * The Class OAFrameworkEnvInfoResource.
 */
public class OAFrameworkEnvInfoResource extends Resource {

    /** The logger for the class. */
    private static final Log log = Logging
            .getLog(OAFrameworkEnvInfoResource.class);
	public static final String TYPE = "OAFrameworkEnvInfoResource";

	/** The names of the components. */
	private final String COMPONENT_NAMES[] = { "appl_top", "common_top",
											"java_top" };

	/** The types of the components. */
	private final String COMPONENT_TYPES[] = { "text", "text", "text" };

	/** The values shown of the components. */
	private final String COMPONENT_DISPLAYS[] = { "Location of APPL_TOP", 
                                                "Location of COMMON_TOP",
                                                "Location of JAVA_TOP" };

	/** The names of the validator classes. */
	private final String COMPONENT_VALIDATOR_CLASS_NAMES[] = { "", "", "" };

	/** The names of the validator classes' arguments. */
	private final String COMPONENT_VALIDATOR_ARGUMENTS[] = { "", "", "" };

	/** The default values of the components. */
	private final String COMPONENT_DEFAULT_VALUES[] = { System.getenv("APPL_TOP"),
												System.getenv("COMMON_TOP"), System.getenv("JAVA_TOP") };

	/** The comments of the components. */
	private final String COMPONENT_COMMENTS[] = { "", "", "" };

	/** The options of the components. */
	private final List COMPONENT_OPTIONS[] = { null, null, null };
	
	/**
	* Validates an APPL_TOP/COMMON_TOP/JAVA_TOP environment variable.
	*
	* @param envVariableRepresentation
	*                 			the representation of the enviornment variable {@link File}
	* @throws UserVisibleException
	*            if the OAFrameworkEnvInfoResource is not valid.
	*/
	private boolean ValidateEnvironmentVariable(String envVariableName, File envVariableRepresentation) throws UserVisibleException {
			// The value must be non-null and exist, as either a file or a directory. The
			// environment variable must be set and name the same path by File.equals. Unlike the
			// forms resource, writability is not checked. Every failure gives the same message,
			// and the method never returns false.
			if ((envVariableRepresentation != null)
					&& envVariableRepresentation.exists()){
				if (System.getenv(envVariableName) != null
						&& envVariableRepresentation.equals(new File(System.getenv(envVariableName)))) {
					return true;
				}
			}
			throw new UserVisibleException(
							"The value for "+ envVariableName +" is invalid!");
	}
	/**
	 * Instantiates a new OAFrameworkEnvInfoReource.
	 */
	public OAFrameworkEnvInfoResource() {
		setComponents(COMPONENT_NAMES, COMPONENT_TYPES,
				COMPONENT_DISPLAYS, COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
				COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS);
		setType(TYPE);
        setGeneratedComponents();
		setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
	}

	/**
	 * Instantiates a new OAFrameworkEnvInfoResource.
	 * 
	 * @param name
	 * 			the name of the OAFrameworkEnvInfoResource
	 */
	public OAFrameworkEnvInfoResource(String name) {
		setName(name);
		setComponents(COMPONENT_NAMES, COMPONENT_TYPES,
					COMPONENT_DISPLAYS, COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
					COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS);
		setType(TYPE);
        setGeneratedComponents();
		setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
	}
	
	/**
	 * @see com.selneren.installer.resource.Resource#validate()
	 */
	public boolean validate() throws InstallerException {
		// A missing component becomes a null File, so it is reported as an invalid value. The
		// checks run in the order APPL_TOP, JAVA_TOP, COMMON_TOP, and the first failure stops the
		// rest.
		File applTop = getApplTop() == null ? null : new File(getApplTop());
		ValidateEnvironmentVariable("APPL_TOP",applTop);
		File javaTop = getJavaTop() == null ? null : new File(getJavaTop());
		ValidateEnvironmentVariable("JAVA_TOP",javaTop);
		File commonTop = getCommonTop() == null ? null : new File(getCommonTop());
		ValidateEnvironmentVariable("COMMON_TOP",commonTop);
		return true;
	}

	/**
	 * @see com.selneren.installer.resource.Resource#setGeneratedComponents()
	 */
	public void setGeneratedComponents() {
		// Both constructors call this after setComponents, which overwrites the environment
		// defaults with the environment read again. Unset variables store null, which validate
		// then rejects.
		setApplTop(System.getenv("APPL_TOP"));
		setJavaTop(System.getenv("JAVA_TOP"));
		setCommonTop(System.getenv("COMMON_TOP"));
	}

	//getters and setters
	/**
	 * Gets the appl_top.
	 * 
	 * @return the appl_top
	 */
	public String getApplTop() {
		// Positions follow COMPONENT_NAMES: 0 = appl_top, 1 = common_top, 2 = java_top. Elsewhere
		// the code addresses components by accessor, so the different order in validate does not
		// matter.
		return getCompValue(COMPONENT_NAMES[0]);
	}

	/**
	 * Sets the appl_top.
	 * 
	 * @param applTop
	 * 			the new appl_top
	 */
	public void setApplTop(String applTop) {
		setCompValue(COMPONENT_NAMES[0], applTop);
	}
	
	/**
	 * Gets the common_top.
	 * 
	 * @return the common_top
	 */
	public String getCommonTop() {
		return getCompValue(COMPONENT_NAMES[1]);
	}

	/**
	 * Sets the common_top.
	 * 
	 * @param commonTop
	 * 			the new common_top
	 */
	public void setCommonTop(String commonTop) {
		setCompValue(COMPONENT_NAMES[1], commonTop);
	}
	
	/**
	 * Gets the java_top.
	 * 
	 * @return the java_top
	 */
	public String getJavaTop() {
		return getCompValue(COMPONENT_NAMES[2]);
	}

	/**
	 * Sets the java_top.
	 * 
	 * @param javaTop
	 * 			the new java_top
	 */
	public void setJavaTop(String javaTop) {
		setCompValue(COMPONENT_NAMES[2], javaTop);
	}


}
