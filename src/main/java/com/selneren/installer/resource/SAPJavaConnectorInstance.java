package com.selneren.installer.resource;

import com.selneren.common.PropertyManager;
import com.selneren.common.VersionComparator;
import com.selneren.common.exception.CommonException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.JarUtil;
import com.selneren.installer.InstallerException;
import com.selneren.installer.InstallerProperties;
import com.selneren.installer.UserVisibleException;

import java.text.MessageFormat;
import java.util.List;

/**
 * This class contains values necessary to create a SAP Java Connector (JCO)
 * resource in an InstallerDocument.
 */
public class SAPJavaConnectorInstance extends Resource
{
    private static final Log log         = Logging.getLog(SAPJavaConnectorInstance.class);
	/** The specific Type for this Resource. */
	public static final String TYPE = "SAPJavaConnectorInstance";

	/** Component name of the SAP JCO jar location. */
	public static final String SAP_JCO_KEY = "SAPJcoJar";

	/**
	 * Full canonical name of the class.
	 */
	public static final String JCO_CLASS_NAME = "com.sap.conn.jco.JCo";

	/**
	 * Error message to be displayed when the Jar passed to the Validate Method
	 * is invalid.
	 */
	protected static final String JCO_JAR_NULL_ERR_MESSAGE = "Invalid Jar file. The version returned is null";

	/**
	 * Error message to be displayed when the version returned by the jar file
	 * is not as expected.
	 */
	protected static final String JCO_JAR_VERSION_MISMATCH_ERR_MESSGAE = "The version[{0}] of SAP JCO Jar file entered is not supported. The supported version is[{1}]";

	/**
	 * Error message to be displayed when version could not be returned from
	 * the given Jar File
	 */
	protected static final String JCO_JAR_VERSION_ERR_MESSAGE = "Unable to get Version from given Jar";

	/**
	 * Error message to be displayed when the SAP Middleware is not configured
	 * properly
	 */
	protected static final String JCO_MIDDLEWARE_ERR_MESSAGE = "SAP JCO middleware is not configured properly.Please see Install Guide for Configuration and restart Installer";

	/** Error message to be displayed when the Property file could not be read */
	protected static final String PROP_FILE_ERR_MESSAGE = "Could not load property file ";

	/** Name of the method to be invoked on the JCO class. */
	private static final String JCO_GET_VERSION_OP = "getVersion";

	/** Property key of the currently supported JCO jar version. */
	private static final String JCO_VERSION_SUPPORTED = "SAPJavaConnectorInstance.jcoVersion";

	/**
	 * The order in which the Componenets are defined below.These values are
	 * used for get and set values.
	 */
	private static final transient int USER_ID_IDX = 0;

	/**
	 * Each *_IDX constant must equal the position of its name in COMPONENT_NAMES and in every
	 * parallel array. Inserting a component means shifting every later index.
	 */
	private static final transient int USER_PASSWORD_IDX = 1;

	/**
	 * This is 2 because SAP_JCO_KEY is the third entry of COMPONENT_NAMES.
	 */
	private static final transient int SAPJCO_JAR_LOC_IDX = 2;

	private static final transient int SYSTEM_ID_IDX = 3;

	private static final transient int HOST_IDX = 4;

	private static final transient int CLIENT_ID_IDX = 5;

	private static final transient int DEFAULT_LANGUGAGE_IDX = 6;

	private static final transient int MAXIMUM_CONNECTIONS_IDX = 7;

	private static final transient int LOGON_GROUP_IDX = 8;
	

	/** Component Names */
	private final String[] COMPONENT_NAMES = {
		"SAPUserId",
		"SAPUserPassword",
		SAP_JCO_KEY,
		"systemId",
		"host",
		"clientId",
		"defaultLanguage",
		"maximumConnections",
		"logonGroup"
	};

	/** Component Types */
	private final String[] COMPONENT_TYPES = {
		"text",
		"password",
		"file",
		"text",
		"text",
		"text",
		"text",
		"text",
		"text"
	};

	/** Component Display Names */
	private final String[] COMPONENT_DISPLAYS = {
		"SAP User ID",
		"SAP User Password",
		"SAP JCO Jar Location",
		"SAP System",
		"Host Name",
		"Client ID",
		"Default Language",
		"Maximum Connections",
		"Logon Group"
	};

	/**
	 * Component Validator Classes.
	 */
	private final String[] COMPONENT_VALIDATOR_CLASS_NAMES = {
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		""
	};

	/**
	 * Component arguments for each Component Validator.
	 */
	private final String[] COMPONENT_VALIDATOR_ARGUMENTS = {
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		""
	};

	/**
	 * Component Default Values. Need to have the same order as the Component
	 * Names
	 */
	private final String[] COMPONENT_DEFAULT_VALUES = {
		"MV_COMM_USER",
		"",
		"",
		"00",
		"server.domain.com",
		"800",
		"EN",
		"10",
		""
	};

	/** Component Comments. */
	private final String[] COMPONENT_COMMENTS = {
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"Enter the group used for load balancing. Leave this field blank if load balancing is not required."
	};

	/** Component Options. */
	@SuppressWarnings("rawtypes")
	private final List[] COMPONENT_OPTIONS = {
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null
	};

	/**
	 * Describes if the Component is Required or not. True indicates Required.
	 */
	private final boolean[] COMPONENT_REQUIRED = {
		true,
		true,
		true,
		true,
		true,
		true,
		true,
		true,
		false
	};

	/** Component Hidden. */
	private final boolean[] COMPONENT_HIDDEN = {
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false
	};

	/**
	 * Constructor - Constructs an InstallerDocument of type "SAPJavaConnectorInstance",
	 * sets the components, and sets it's sequence number.
	 */
	public SAPJavaConnectorInstance()
	{
		// This constructor also passes COMPONENT_REQUIRED and COMPONENT_HIDDEN. Only logonGroup is
		// marked optional, which matches its comment that a blank value means no load balancing.
		super();
		setComponents(COMPONENT_NAMES,
					  COMPONENT_TYPES,
					  COMPONENT_DISPLAYS,
					  COMPONENT_VALIDATOR_CLASS_NAMES,
					  COMPONENT_VALIDATOR_ARGUMENTS,
					  COMPONENT_DEFAULT_VALUES,
					  COMPONENT_COMMENTS,
					  COMPONENT_OPTIONS,
					  COMPONENT_REQUIRED,
					  COMPONENT_HIDDEN);
		setType(TYPE);
		setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
	}

	public SAPJavaConnectorInstance(String name)
	{
		super();
		setName(name);
		setComponents(COMPONENT_NAMES,
					  COMPONENT_TYPES,
					  COMPONENT_DISPLAYS,
					  COMPONENT_VALIDATOR_CLASS_NAMES,
					  COMPONENT_VALIDATOR_ARGUMENTS,
					  COMPONENT_DEFAULT_VALUES,
					  COMPONENT_COMMENTS,
					  COMPONENT_OPTIONS);
		setType(TYPE);
		setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
	}

	/**
	 * Return the SAP client used.
	 * 
	 * @return The SAP client used.
	 */
	public String getBapiClientId()
	{
		return getCompValue(COMPONENT_NAMES[CLIENT_ID_IDX]);
	}

	/**
	 * Set the SAP client.
	 * 
	 * @param bapiClientId The SAP client.
	 */
	public void setBapiClientId(String bapiClientId)
	{
		setCompValue(COMPONENT_NAMES[CLIENT_ID_IDX], bapiClientId);
	}

	/**
	 * Return the default language.
	 * 
	 * @return The default language.
	 */
	public String getBapiDefaultLanguage()
	{
		return getCompValue(COMPONENT_NAMES[DEFAULT_LANGUGAGE_IDX]);
	}

	/**
	 * Set the default language.
	 * 
	 * @param bapiDefaultLanguage The default language.
	 */
	public void setBapiDefaultLanguage(String bapiDefaultLanguage)
	{
		setCompValue(COMPONENT_NAMES[DEFAULT_LANGUGAGE_IDX], bapiDefaultLanguage);
	}

	/**
	 * Return the SAP host name.
	 * 
	 * @return The SAP host name.
	 */
	public String getBapiHostName()
	{
		return getCompValue(COMPONENT_NAMES[HOST_IDX]);
	}

	/**
	 * Set the SAP host name.
	 * 
	 * @param bapiHostName The SAP host name.
	 */
	public void setBapiHostName(String bapiHostName)
	{
		setCompValue(COMPONENT_NAMES[HOST_IDX], bapiHostName);
	}

	/**
	 * Return the maximum number of connections.
	 * 
	 * @return The maximum number of connections.
	 */
	public String getBapiMaximumConnections()
	{
		return getCompValue(COMPONENT_NAMES[MAXIMUM_CONNECTIONS_IDX]);
	}

	/**
	 * Set the maximum number of connections.
	 * 
	 * @param bapiMaximumConnections The maximum number of connections.
	 */
	public void setBapiMaximumConnections(String bapiMaximumConnections)
	{
		setCompValue(COMPONENT_NAMES[MAXIMUM_CONNECTIONS_IDX], bapiMaximumConnections);
	}

	/**
	 * Return the SAP system ID used.
	 * 
	 * @return The SAP system ID used.
	 */
	public String getBapiSystemId()
	{
		return getCompValue(COMPONENT_NAMES[SYSTEM_ID_IDX]);
	}

	/**
	 * Set the SAP system ID used.
	 * 
	 * @param bapiSystemId The SAP system ID used.
	 */
	public void setBapiSystemId(String bapiSystemId)
	{
		setCompValue(COMPONENT_NAMES[SYSTEM_ID_IDX], bapiSystemId);
	}

	/**
	 * Return the SAP User Password.
	 * 
	 * @return The SAP User Password.
	 */
	public String getPassword()
	{
		return getCompValue(COMPONENT_NAMES[USER_PASSWORD_IDX]);
	}

	/**
	 * Set the SAP User Password.
	 * 
	 * @param password the SAP User Password.
	 */
	public void setPassword(String password)
	{
		setCompValue(COMPONENT_NAMES[USER_PASSWORD_IDX], password);
	}

	/**
	 * Return the SAP User ID.
	 * 
	 * @return The SAP User ID.
	 */
	public String getUser()
	{
		return getCompValue(COMPONENT_NAMES[USER_ID_IDX]);
	}

	/**
	 * Set the SAP User ID.
	 * 
	 * @param user The SAP User ID.
	 */
	public void setUser(String user)
	{
		setCompValue(COMPONENT_NAMES[USER_ID_IDX], user);
	}
	
	/**
	 * Returns the Logon Group.
	 * 
	 * @return The Logon Group.
	 */
	public String getLogonGroup(){
		return getCompValue(COMPONENT_NAMES[LOGON_GROUP_IDX]);
	}
	/**
	 * Sets the Logon Group.
	 * 
	 * @param logonGroup The Logon group
	 */
	public void setLogonGroup(String logonGroup){
		setCompValue(COMPONENT_NAMES[LOGON_GROUP_IDX],logonGroup);
	}

	/**
	 * Returns the Location of Jar Specified by the user.
	 * 
	 * @return The Location of Jar Specified by the user.
	 */
	public String getSAPJcoJarLocation()
	{
		return getCompValue(COMPONENT_NAMES[SAPJCO_JAR_LOC_IDX]);
	}

	/**
	 * Set the Location of SAP jCo Jar in user environment.
	 * 
	 * @param jcoJarLoc Location of SAP-JCO Jar in user environment.
	 */
	public void setSAPJcoJarLocation(String jcoJarLoc)
	{
		setCompValue(COMPONENT_NAMES[SAPJCO_JAR_LOC_IDX], jcoJarLoc);
	}

	/**
	 * Returns true or throws UserVisibleException for the first check that fails. Length limits:
	 * user 12, password 8, logon group 255, host 32, language 2, system 3.
	 */
	@Override
	public boolean validate() throws InstallerException
	{
		// The jar is checked before any field. An unreadable or mismatched jar is therefore
		// reported even when the other fields are also out of range.
		validateSAPJcoJar(getSAPJcoJarLocation());

		// Validate BAPI User ID
		if (getUser().length() > 12) {
			String error = "The SAP User ID supplied cannot be greater than 12 characters.";
			log.debug(error);
			throw new UserVisibleException(error);
		}

		// Validate BAPI User ID Password
		if (getPassword().length() > 8) {
			String error = "The SAP User Password supplied cannot be greater than 8 characters.";
			log.debug(error);
			throw new UserVisibleException(error);
		}

		// Validate Logon Group
		if(getLogonGroup()!=null && getLogonGroup().length()>255)
		{
			String error = "The Logon Group supplied cannot be greater than 255 characters.";
			log.debug(error);
			throw new UserVisibleException(error);
		}

		// Validate BAPI Host Name
		if (getBapiHostName().length() > 32) {
			String error = "The SAP Host Name supplied cannot be greater than 32 characters.";
			log.debug(error);
			throw new UserVisibleException(error);
		}

		// Validate BAPI Default Language
		if (getBapiDefaultLanguage().length() > 2) {
			String error = "The SAP Default Language supplied cannot be greater than 2 characters.";
			log.debug(error);
			throw new UserVisibleException(error);
		}

		// Validate BAPI System ID
		if (getBapiSystemId().length() > 3) {
			String error = "The SAP System supplied cannot be greater than 3 characters.";
			log.debug(error);
			throw new UserVisibleException(error);
		}

		// Maximum Connections must not be blank
		if (getBapiMaximumConnections()==null || getBapiMaximumConnections().length() < 1) {
			String error = "The Maximum Connections cannot be left blank.";
			log.debug(error);
			throw new UserVisibleException(error);
		}
		// The client ID may be empty, which skips this check. "800" passes and "1000" fails the
		// 999 limit. Only the upper bound is checked. The UserVisibleException thrown inside is
		// not a NumberFormatException, so it passes through the catch unchanged.
		try {
			// Validate BAPI Client ID
			if (!(getBapiClientId() == null || getBapiClientId().equals(""))) {
				Integer clientId = new Integer(getBapiClientId());
				// At most three digits
				if (clientId.intValue() > 999) {
					String error = "The SAP Client ID supplied cannot be greater than 999.";
					log.debug(error);
					throw new UserVisibleException(error);
				}
			}
		} catch (NumberFormatException e) {
			// Reached for text that Integer cannot parse, e.g. "8a0", or for a number outside the
			// int range. The raw value is echoed back to the user.
			String error = "The SAP Client ID supplied to the SAP Java Connector Instance is not a valid number [" + getBapiClientId()+ "]";
			log.debug(error);
			throw new UserVisibleException(error, e);
		}

		// The accepted range is 1 to 9999. For example, "10" passes, "0" fails the lower bound,
		// "10000" fails the upper bound, and "ten" lands in the NumberFormatException handler.
		try
		{
			if(!"".equals(getBapiMaximumConnections()))
			{
			Integer maxConns = new Integer(getBapiMaximumConnections());
    		if(maxConns.intValue()<1) {
    			String error = "The SAP Maximum Connections supplied must be greater than 0.";
    			log.debug(error);
    			throw new UserVisibleException(error);
    		}

    		if (maxConns.intValue() > 9999)
			{
				String error = "The SAP Maximum Connections supplied cannot be greater than 9999.";
				log.debug(error);
				throw new UserVisibleException(error);
			}
			}
		}
		catch(NumberFormatException e) {
			String error = "The SAP Maximum Connections supplied to the SAP Java Connector Instance is not a valid number [" + getBapiMaximumConnections() +"]";
				log.debug(error);
				throw new UserVisibleException(error, e);
		}
		return true;
	}

	/**
	 * Validate the version of the SAP JCO jar against the supported version.
	 * 
	 * @param jcoJarLoc the Location of the Jar File whose version is to be
	 *            checked
	 * @returns true if Validation is successfull else throws an exception
	 * @throws InstallerException
	 */
	protected boolean validateSAPJcoJar(String jcoJarLoc) throws InstallerException
	{
		// Lowered so that it holds only the first whitespace-separated token of the jar's version
		// string.
		String version = getSAPJcoJarVersion(jcoJarLoc);

		log.debug("Version of the Jar file entered by the User" + version);

		// Read from the install property file under the key SAPJavaConnectorInstance.jcoVersion.
		String supportedVersion = getJcoVersionSupported();

		log.debug("Supported Version for JCO" + supportedVersion);

		// Any nonzero result, whether the jar is older or newer, is rejected. The message shows
		// both the jar's version and the supported version.
		if (VersionComparator.compareVersionUptoTwoNumbers(version, supportedVersion) != 0) {
			throw new UserVisibleException(MessageFormat.format(
				JCO_JAR_VERSION_MISMATCH_ERR_MESSGAE,
				version,
				supportedVersion
			));
		}

		return true;
	}

	/**
	 * This method returns the JCO version from the given JCO jar location.
	 * If the version cannot be determined by opening the Jar then this
	 * method throws an exception.
	 * 
	 * @param jcoJarLoc Location of jar file to be used for Validation
	 * @throws UserVisibleException
	 * @returns the first token of the version string
	 */

	private String getSAPJcoJarVersion(String jcoJarLoc) throws UserVisibleException
	{
		// Both failures are turned into UserVisibleException. A CommonException means the version
		// could not be read from the jar. An ExceptionInInitializerError means the JCo class
		// failed its static initialization, which is reported as a middleware configuration
		// problem.
		String version = null;

		try {
			version = getVersionFromJcoJarFile(jcoJarLoc);
		} catch (CommonException e) {
			log.error(e);
			throw new UserVisibleException(JCO_JAR_VERSION_ERR_MESSAGE, e);
		} catch (ExceptionInInitializerError init) {
			log.error(init);
			throw new UserVisibleException(JCO_MIDDLEWARE_ERR_MESSAGE, init);
		}

		if (version == null) {
			throw new UserVisibleException(JCO_JAR_NULL_ERR_MESSAGE);
		}

		// Only the text before the first whitespace is kept, e.g. "3.0.11 extra" yields "3.0.11".
		// A string that begins with whitespace yields an empty first token.
		String[] tokens = version.split("\\s");

		return tokens[0];
	}

	/**
	 * Invoke the static method named "getVersion" of the class <b>
	 * "com.sap.conn.jco.JCo"</b> and returns the result.
	 * 
	 * @param jcoJarLoc The Location of JCO jar to be processed.
	 * 
	 * @return The Version as String .
	 * 
	 * @throws CommonException.
	 * 
	 */

	protected String getVersionFromJcoJarFile(String jcoJarLoc) throws CommonException
	{
		// Calls the static getVersion of com.sap.conn.jco.JCo from the given jar. The result is
		// turned into text with toString, so any returned object type is accepted.
		return JarUtil.invokeStaticMethodFromClassInJar(
			jcoJarLoc,
			JCO_CLASS_NAME,
			getClass().getClassLoader(),
			JCO_GET_VERSION_OP
		).toString();
	}

	/**
	 * Returns the Jco Version set in the Install Property File. This Jco
	 * version will be used to compare the version of Jar file using the method
	 * <b>validateSAPJcoJar(String jcoJarLoc)</b>
	 * 
	 * @throws InstallerException if the Install Property file could not be
	 *             loaded
	 */

	protected String getJcoVersionSupported() throws InstallerException
	{
		PropertyManager pm;

		// A CommonException while loading the file becomes an InstallerException that names the
		// install property file.
		try {
			pm = getInstallPropertiesPropertyManager();
		} catch (CommonException ce) {
			throw new InstallerException(PROP_FILE_ERR_MESSAGE+InstallerProperties.getInstallPropertyFileName(),ce.getMessage());
		}

		return pm.getProperty(JCO_VERSION_SUPPORTED);
	}

	/**
	 * Overridable, and getJcoVersionSupported reads the supported version through it.
	 */
	protected PropertyManager getInstallPropertiesPropertyManager() throws CommonException
	{
		return PropertyManager.getPropertyManager(InstallerProperties.getInstallPropertyFileName());
	}
}
