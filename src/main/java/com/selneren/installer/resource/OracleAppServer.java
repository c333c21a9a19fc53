package com.selneren.installer.resource;

import com.selneren.common.exception.CommonException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.StringUtils;
import com.selneren.installer.InstallerException;
import com.selneren.installer.UserPromptException;
import com.selneren.installer.UserVisibleException;
import com.selneren.installer.container.OracleContainer;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class represents an OracleApplicationServer Resource.  This is used to create a connection 
 * to an Oracle Application Server once installed
 *
 */
public class OracleAppServer extends ApplicationServerResource
{
	private static final Log log = Logging.getLog(OracleAppServer.class);
	/** The type of the OracleAppServer */
	public static final String TYPE = "OracleAppServer";
	/** The Install Directory component. */
	protected static final int INSTALL_DIR = 0;
	/** The Deployer Uri component. */
	protected static final int DEPLOYER_URI = 1;
	/** The Host component. */
	protected static final int HOST = 2;
	/** The Port component. */
	protected static final int PORT = 3;
	/** The RequestPort component. */
	protected static final int REQUEST_PORT = 4;
	/** The OasAdminInstance component. */
	protected static final int OAS_INSTANCE = 5;
	/** The OasAdminGroup component. */
	protected static final int OAS_GROUP = 6;
	/** The AdminUser component. */
	protected static final int OAS_USER = 7;
	/** The AdminPassword component. */
	protected static final int OAS_PASSWORD = 8;
	/** The Instance component. */
	protected static final int INSTANCE = 9;
	/** The Group component. */
	protected static final int GROUP = 10;
	/** The Clustered component. */
	protected static final int CLUSTER = 11;
	/** Jar file with oracle class */
	private final static String JAR_FILE = File.separator+"j2ee"+File.separator+"utilities"+File.separator+"ant-oracle-classes.jar";;
	/** OPMN validate command, relative to the Oracle home */
	private final static String OPMN = File.separator+"opmn"+File.separator+"bin"+File.separator+"opmnctl validate";
	/** System property holding the Oracle home directory */
	public static final String ORACLE_HOME_PROPERTY = "oracle_home";
	
	/**The name property of each component*/
	protected static final String COMPONENT_NAMES [] =
		{
			"installDirectory",
			"deployerUri",
			"host",
			"port",
			"requestPort",
			"oasAdminInstance",
			"oasAdminGroup",
			"oasAdminUser",
			"oasAdminPassword",				
			"instance",
			"clusterGroup",
			"cluster"
		};
	/**The type of each component*/
	protected static final String COMPONENT_TYPES [] =
		{
			"directory",
			"text",
			"text",
			"text",
			"text",
			"text",
			"text",
			"text",
			"password",
			"text",
			"text",
			"radiobutton"
		};
	/** The display of each component */
	protected static String COMPONENT_DISPLAYS [] =
		{
			"OAS Install Directory",
			"OAS Deployer URI",
			"OAS Host",
			"HTTP Port",
			"OPMN Request Port",
			"OAS Admin Instance",
			"OAS Admin Group",
			"OAS Admin User",
			"OAS Admin Password",
			"MarkView Instance",
			"MarkView Group",
			"Clustered Environment"

		};
	/** The validator class name property of each component */
	protected static final  String COMPONENT_VALIDATOR_CLASS_NAMES [] = 
		{ "", "", "", "", "", "", "", "", "", "", "", ""};
		/** The validator argument property of each component */
	protected static final  String COMPONENT_VALIDATOR_ARGUMENTS [] = { "", "", "", "", "", "", "", "", "", "", "", ""};
	/** The initial value of each component */
	protected static String COMPONENT_DEFAULT_VALUES [] = 
		{
			"", "", "", "", "", "home", "default_group", "oc4jadmin", "", "markview", "markview_group", "false"
		};
		/** The comment property of each component */
	protected static String COMPONENT_COMMENTS [] = 
		{
			"", "", "Enter host with fully qualified domain", "", "", "Enter instance information created during OAS install", "", "", "",
			"Enter MarkView instance information. If instance doesn't exist, you will be prompted to create it.", "", ""
		};
		/** The list of choices for any field with radio buttons or choice boxes */
	protected static final List COMPONENT_OPTIONS [] =
		{
			null, null, null, null, null, null, null, null, null, null, null,
			Arrays.asList(new String[] { "false", "true" })
			
		};
		/** Whether or not each component is required */
	protected static final boolean COMPONENT_REQUIRED [] = 
		{
			false, false, true, true, true, true, true, true, true, true, true, false
		};
		/** Whether or not each component is hidden */
	protected static boolean COMPONENT_HIDDEN [] = 
		{
			true, true, false, false, false, false, false, false, false, false, false, false
		};
	/**The types of Application Server that this resource can use.  Change this variable in your subclass */
	protected static final String APP_SERVER_TYPES [] = {"OAS"};
	
	/** Text for validation error messages */
	static protected final String VALIDATE_ERROR = "The {0} cannot be the same as the {1}. \nSpecify a different {2}.";
	
	/**
	 * Creates a default OracleAppServer object 
	 */
	public OracleAppServer()
	{
		// This copies APP_SERVER_TYPES into a list so setForAppServer gets a List rather than the
		// shared array.
		List<String> appServers = new ArrayList<String>();
		for (int i = 0; i < APP_SERVER_TYPES.length; i++) {
			appServers.add(APP_SERVER_TYPES[i]);
		}
		setForAppServer(appServers);
		
		// All ten arrays are parallel: entry i of each describes the component whose index
		// constant is i, so every array must keep 12 entries in the same order as the constants.
		setComponents( COMPONENT_NAMES
				, COMPONENT_TYPES
				, COMPONENT_DISPLAYS
				, COMPONENT_VALIDATOR_CLASS_NAMES
				, COMPONENT_VALIDATOR_ARGUMENTS
				, COMPONENT_DEFAULT_VALUES
				, COMPONENT_COMMENTS
				, COMPONENT_OPTIONS
				, COMPONENT_REQUIRED
				, COMPONENT_HIDDEN );
				
		setType(TYPE);
		
		setGeneratedComponents();
		
		// Each new instance takes a sequence number from the handler keyed by TYPE.
		setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
	}
	/**
	 * Creates a OracleAppServer object with the given container name
	 * 
	 * @param name the container name
	 */
	public OracleAppServer(String name)
	{
		List<String> appServers = new ArrayList<String>();
		for (int i = 0; i < APP_SERVER_TYPES.length; i++) {
			appServers.add(APP_SERVER_TYPES[i]);
		}
		setForAppServer(appServers);
		
		// The name is set before components are registered, unlike the default constructor, which
		// leaves it unset.
		setName(name);
		
		setComponents( COMPONENT_NAMES
				, COMPONENT_TYPES
				, COMPONENT_DISPLAYS
				, COMPONENT_VALIDATOR_CLASS_NAMES
				, COMPONENT_VALIDATOR_ARGUMENTS
				, COMPONENT_DEFAULT_VALUES
				, COMPONENT_COMMENTS
				, COMPONENT_OPTIONS
				, COMPONENT_REQUIRED
				, COMPONENT_HIDDEN );
				
		setType(TYPE);
		
		setGeneratedComponents();
		
		setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
	}	
		
	/**
	 * This method is responsible for setting the properties that depend on user values.
	 * ie. the properties component values cannot be used to set these values
	 */
	@Override
	public void setGeneratedComponents( )
	{
		// If the oracle_home system property is unset, null is stored as the install directory.
		setInstallDirectory(System.getProperty(ORACLE_HOME_PROPERTY));
		setDeployerUri(isClusterInstall()
				?MessageFormat.format("deployer:cluster:opmn://{0}:{1}/{2}", getHost(), getRequestPort(), getClusterGroup())
				: MessageFormat.format("deployer:oc4j:opmn://{0}:{1}/{2}", getHost(), getRequestPort(), getInstance()));
	}
	/**
	 * Validates the OracleAppServer properties.  Also checks if there is a connection
	 * to the container and that the MarkView instance exists in the given group.
	 * 
	 * @throws UserVisibleException
     *             throws if any of the user entries doesn't validate
	 */
	@Override
	public boolean validate() throws InstallerException
	{
		String host = getHost();
		String instance = getInstance();
		String group = getClusterGroup();
		String oasInstance = getOasAdminInstance();
		String oasGroup = getOasAdminGroup();
		String requestPort = getRequestPort();		
		String user = getAdminUser();
		String password = getAdminPassword();
		OracleContainer contain;
		
		// Validate the request port is an integer
		if(!StringUtils.isInteger(requestPort))
		{
			// The request port is checked first because it is passed to both container lookups
			// below.
			throw new UserVisibleException("The " + COMPONENT_DISPLAYS[REQUEST_PORT] + " is not an integer."
			+ " Enter the " + COMPONENT_DISPLAYS[REQUEST_PORT] + " as a valid integer.");
		}
		// Validate that the MarkView group is not the same as the OAS group
		if(StringUtils.isEqual(group, oasGroup, true)) 
		{ 
			throw new UserVisibleException(MessageFormat.format(VALIDATE_ERROR
				, COMPONENT_DISPLAYS[GROUP]
					, COMPONENT_DISPLAYS[OAS_GROUP]
						, COMPONENT_DISPLAYS[GROUP]));
		}	

		// Validate that the MarkView instance is not the same as the OAS instance
		if(StringUtils.isEqual(instance, oasInstance, true)) 
		{ 
			throw new UserVisibleException(MessageFormat.format(VALIDATE_ERROR
				, COMPONENT_DISPLAYS[INSTANCE]
					, COMPONENT_DISPLAYS[OAS_INSTANCE]
						, COMPONENT_DISPLAYS[INSTANCE]));
		}


		// Get a container for the OAS admin instance
		contain = getOracleContainer(host, requestPort, oasInstance, user, password, true);

		// Check if the container is registered
		try
		{
			log.debug("Testing the OAS instance [" + oasInstance + "] in group [" + oasGroup + "]");
			// get the version, if there is an exception then there was a problem connecting to
			// the container
			getVersion();
		} 
		catch (InstallerException ie) 
		{
			// The user message depends on the cause chain. It is the ORACLE_HOME hint when the
			// cause is an IOException whose cause's cause is a ClassNotFoundException. It is the
			// short reason, or a generic text, for a RuntimeException cause. Otherwise it is the
			// generic text naming user and password too.
			String s = null;
			Throwable causeExc = ie.getCause();
			if(IOException.class.isInstance(causeExc))
			{
				Throwable ioExc = causeExc.getCause();
				if(ioExc != null && ClassNotFoundException.class.isInstance(ioExc.getCause()))
				{
					s = "Make sure that the ORACLE_HOME environment variable is set and that it points to the OAS home directory. \n "
						+ ioExc.getMessage() + "\n Could not make an OAS connection. Make sure OAS is running.";
				}
			}
			if( RuntimeException.class.isInstance(causeExc))
			{
				 // If the short reason is null and an additional reason exists, s stays null and
				 // the fallback message below is used.
				 s = ie.getShortReason();
				 if( ie.getAdditionalReason() == null )
				 {
					 s = "\nError connecting to the J2EE Application Server. Make sure OAS is running. \nOne of the following parameters may not be correct: \n"
						 + COMPONENT_DISPLAYS[HOST] + ", "
						 + COMPONENT_DISPLAYS[REQUEST_PORT] + ", "
						 + COMPONENT_DISPLAYS[INSTANCE]  + "\n";
				 }
			}
			if (s == null )
			{
				s = "\nError connecting to the J2EE Application Server. Make sure OAS is running. \nOne of the following parameters may not be correct: \n"
					+ COMPONENT_DISPLAYS[HOST] + ", "
					+ COMPONENT_DISPLAYS[REQUEST_PORT] + ", "
					+ COMPONENT_DISPLAYS[OAS_USER] + ", "
					+ COMPONENT_DISPLAYS[OAS_PASSWORD] + ", "
					+ COMPONENT_DISPLAYS[INSTANCE] + "\n";
			}
			// The full exception goes only to the log. The user sees just the message.
			log.error(s, ie);
			throw new UserVisibleException(s);
		}
		
		// Check if the ORACLE utilities file exists
		String oracleHome = contain.getOracleHome();
		// JAR_FILE starts with a separator, so plain concatenation yields
		// "<home>/j2ee/utilities/ant-oracle-classes.jar".
		File jarLoc = new File( oracleHome + JAR_FILE);	
		if( !jarLoc.isFile() )
		{
			String s = "Verify that " + oracleHome + "/j2ee/utilities \n" + "contains ant-oracle-classes.jar and restart the installer";
			log.error(s);
			throw new UserVisibleException(s);
		} 
				
		// Run the OPMN validation from the Oracle home
		String absPath = (new File(oracleHome)).getAbsolutePath();
		String os = System.getProperty("os.name");
		// This is a prefix match on os.name, so every Windows variant takes this branch.
		if( os.startsWith("Windows"))
		{
			// OPMN ends with the argument "validate", so the string passed to runtimeExecute is
			// the command plus its argument.
			String opmnWindows = absPath + OPMN;
			contain.runtimeExecute( opmnWindows, true);
		}
		else
		{
			String opmnUnix = File.separator + absPath + OPMN;
			contain.runtimeExecute( opmnUnix, true);
		}
		
		// Get a new container with user-provided instance
		contain = getOracleContainer(host, requestPort, instance, user, password, false);
		
		// check that the instance exists and is running
		instanceExistsAndRunning(contain, instance, group);
		instanceExistsInGroup(contain, instance, group);
		
		return true;
	}
	/**
	 * Checks that the instance exists and if not will prompt the user
	 * 
	 * @param contain
	 * 
	 * @param instance
	 * 
	 * @param group
	 * 
	 * @throws UserPromptException
	 * 
	 */
	protected void instanceExistsAndRunning(OracleContainer contain, String instance, String group) throws UserPromptException
	{
		try
		{
			log.debug( "Testing that the instance [" + instance + "] exists");
			contain.getVersion();
			log.debug( "The instance [" + instance + "] exists.");
		} 
		catch (InstallerException ie) 
		{
			// Any InstallerException from getVersion is treated as the instance not existing, and
			// the user is offered its creation.
			log.debug( "The instance [" + instance + "] running in group [" + group + "] does not exist");
			throw new UserPromptException( "The instance ["
				+ instance
				+ "] running in group ["
				+ group
				+ "] does not exist. \n"
				+ "Would you like the installer to create it for you?");
		}		
	}

	/**
	 * Checks that the instance is in a certain group and if not, throws an exception
	 * 
	 * @param contain
	 * 
	 * @param instance
	 * 
	 * @param group
	 * 
	 * @throws InstallerException
	 * 
	 */
	protected void instanceExistsInGroup(OracleContainer contain, String instance, String group) throws InstallerException
	{
		try 
		{
			log.debug("Testing if the group [" + group + "] exists");
			// Only used as a probe. An InstallerException means the instance exists outside the
			// given group, and the return value is ignored.
			contain.isInstanceRemovable(instance, group);
			log.debug( "The instance [" + instance + "] in group [" + group + "] exists.");
		}
		catch (InstallerException ie) 
		{
			log.debug("The group [" + group + "] does not exist but the instance [" + instance + "] does");
			throw new UserVisibleException("The instance ["
				+ instance
				+ "] already exists in a different group than the one supplied ["
				+ group
				+ "].");
		}
		catch (CommonException ce) 
		{
			// Any CommonException is wrapped so callers only see InstallerException.
			log.error(ce);
			throw new InstallerException(ce);
		}
			
	}
	/**
	 * Validates the OracleAppServer properties.
	 * This simply calls the regular validate method and ignores the UserPromptException that may be
	 * thrown.
	 * 
	 * @throws UserVisibleException  
     *             if any of root installer properties doesn't validate
	 */
	@Override
	public boolean validateSilent() throws InstallerException
	{
		try
		{
			// A missing MarkView instance passes silently, and its group check is then skipped
			// because validate stops at the prompt. Other validation failures still propagate.
			return validate();
		}
		catch (UserPromptException upe) 
		{
			log.debug( "Ignoring UserPromptException for silent install");
			return true;
		}
	}		
     /**
	  * @return Returns the adminPassword
	  */
	 public String getAdminPassword() 
	 {
		 return getCompValue(COMPONENT_NAMES[OAS_PASSWORD]);
	 }
	 public void setAdminPassword(String adminPassword) 
	 {
		 setCompValue(COMPONENT_NAMES[OAS_PASSWORD], adminPassword);
	 }
	
	 /**
	  * @return Returns the oasAdminInstance.
	  */
	 public String getOasAdminInstance() 
	 {
		 return getCompValue(COMPONENT_NAMES[OAS_INSTANCE]);
	 }
	 public void setOasAdminInstance(String oasAdminInstance) 
	 {
		 setCompValue(COMPONENT_NAMES[OAS_INSTANCE], oasAdminInstance);
	 }		
	
		/**
		 * @return Returns the oasAdminGroup.
		 */
		public String getOasAdminGroup() 
		{
			return getCompValue(COMPONENT_NAMES[OAS_GROUP]);
		}
		public void setOasAdminGroup(String oasAdminGroup) 
		{
			setCompValue(COMPONENT_NAMES[OAS_GROUP], oasAdminGroup);
		}	
	
		 /**
		  * @return Returns the admin user
		  */
		 public String getAdminUser() 
		 {
			 return getCompValue(COMPONENT_NAMES[OAS_USER]);
		 }
		 public void setAdminUser(String adminUser) 
		 {
			 setCompValue(COMPONENT_NAMES[OAS_USER], adminUser);
		 }	
		
		/**
		 * @return Returns the port.
		 */
		public String getPort() 
		{
			return getCompValue(COMPONENT_NAMES[PORT]);
		}
		public void setPort(String port) 
		{
			setCompValue(COMPONENT_NAMES[PORT], port);
		}	

		/**
		 * @return Returns the host.
		 */
		public String getHost() 
		{
			return getCompValue(COMPONENT_NAMES[HOST]);
		}
		public void setHost(String host) 
		{
			setCompValue(COMPONENT_NAMES[HOST], host);
		}
		
		/**
		 * @return Returns the installDirectory.
		 */
		public String getInstallDirectory() 
		{
			return getCompValue(COMPONENT_NAMES[INSTALL_DIR]);
		}
		public void setInstallDirectory(String installDirtectory) 
		{
			setCompValue(COMPONENT_NAMES[INSTALL_DIR], installDirtectory);
		}
		
		/**
		 * @return Returns the deployerURI.
		 */
		public String getDeployerUri() 
		{
			return getCompValue(COMPONENT_NAMES[DEPLOYER_URI]);
		}
		public void setDeployerUri(String deployerURI) 
		{
			setCompValue(COMPONENT_NAMES[DEPLOYER_URI], deployerURI);
		}	

		/**
		 * @return Returns the clustered environment
		 */
		public String getCluster() 
		{
			return getCompValue(COMPONENT_NAMES[CLUSTER]);
		}
		public boolean isClusterInstall() 
		{
			// Only "true", in any case, counts as clustered. Null or any other text means not
			// clustered.
			return Boolean.valueOf(getCluster()).booleanValue();
		}
		public void setCluster(String clustered) 
		{
		 setCompValue(COMPONENT_NAMES[CLUSTER], clustered);
		}		
		
		/**
		 * This reads the MarkView Group component. Validate uses it for both clustered and
		 * non-clustered installs.
		 */
		public String getClusterGroup() 
		{
			return getCompValue(COMPONENT_NAMES[GROUP]);
		}
		public void setClusterGroup(String clusterGroup) 
		{
			setCompValue(COMPONENT_NAMES[GROUP], clusterGroup);
		}	
		
		public String getInstance() 
		{
			return getCompValue(COMPONENT_NAMES[INSTANCE]);
		}
		public void setInstance(String instance) 
		{
			setCompValue(COMPONENT_NAMES[INSTANCE], instance);
		}
		

		/**
		 * @return Returns the requestPort.
		 */
		public String getRequestPort() 
		{
			return getCompValue(COMPONENT_NAMES[REQUEST_PORT]);
		}
		public void setRequestPort(String port) 
		{
			setCompValue(COMPONENT_NAMES[REQUEST_PORT], port);
		}
		
		/**
		 * Gets a OracleContainer with the given host, port, instance, adminUser, 
		 * adminPassword values. Will never return null.
		 * 
		 * @param host
		 *            the host.
		 * 
		 * @param port
		 *            the port.
		 * 
		 * @param instance
		 *            the instance.
		 * 
		 * @param adminUser
		 *            the user name.
		 * 
		 * @param adminPassword
		 *            the password.
		 * 
		 * @param setContainer
		 *            whether to set the container on this resource.
		 * 
		 * @return a OracleContainer
		 * 
		 * @throws InstallerException
		 *             if a non-null container cannot be created with the given
		 *             values.
		 * 
		 */
		protected OracleContainer getOracleContainer( String host
				, String port
				, String instance
				, String adminUser
				, String adminPassword
				, boolean setContainer) throws InstallerException
		{
			// The "Oracle" key selects the container kind. The result is cast, so another
			// container type would fail with ClassCastException.
			OracleContainer contain = (OracleContainer )OracleContainer.getContainer( 	"Oracle"
							, host
							, port
							, instance
							, adminUser
							, adminPassword );
	
			// This keeps the documented guarantee that callers never receive null.
			if(contain == null)
			{
				throw new InstallerException( "The OracleContainer cannot be null");
			}
			
			if(setContainer)
			{
				setContainer(contain);
			}
	
			return contain;
		}		
}
