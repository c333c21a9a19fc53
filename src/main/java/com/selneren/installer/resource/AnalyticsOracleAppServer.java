package com.selneren.installer.resource;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.StringUtils;
import com.selneren.installer.InstallerException;
import com.selneren.installer.UserVisibleException;
import com.selneren.installer.container.OracleContainer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Advisor app server resource. Only its instance and group are entered; connection details and
 * admin credentials come from the MarkView OracleAppServer it depends on.
 */
public class AnalyticsOracleAppServer extends OracleAppServer {
	private static final Log log = Logging.getLog(AnalyticsOracleAppServer.class);
	
	public static final String TYPE = "AnalyticsOracleAppServer";
	
	/**
	 * These hide OracleAppServer's arrays of the same names, while the names, types, validators,
	 * options and required flags are inherited. Each array needs twelve entries in the inherited
	 * component order. OracleAppServer.COMPONENT_DISPLAYS is named explicitly to get the MarkView
	 * labels.
	 */
	protected static String [] COMPONENT_DISPLAYS = new String [] {
		"OAS Install Directory", "OAS Deployer URI", "OAS Host",  "HTTP Port",
		"OPMN Request Port", "OAS Admin Instance", "OAS Admin Group", "OAS Admin User", "OAS Admin Password",
		"Advisor Instance", "Advisor Group", "Clustered Environment"
	};

	protected static String [] COMPONENT_DEFAULT_VALUES = new String [] {
		"", "", "", "", "",
		"home", "default_group", "oc4jadmin", "", "advisor", "advisor_group", "false"
	};
	
	protected static String [] COMPONENT_COMMENTS = new String[] { 
		"", "", "Enter host with fully qualified domain", "", 
		"Enter instance information created during OAS install", "", "", "", "",
		"Enter Advisor instance information. If instance doesn't exist, you will be prompted to create it.\nThis instance can not be the same as the " + OracleAppServer.COMPONENT_DISPLAYS[INSTANCE] + " or the " + OracleAppServer.COMPONENT_DISPLAYS[OAS_INSTANCE] + ".", 
		"", ""
	};

	/**
	 * Only Advisor Instance and Advisor Group are visible; everything else is generated or taken
	 * from the MarkView resource.
	 */
	protected static boolean [] COMPONENT_HIDDEN = new boolean [] { 
		true, true, true, true, true, true, true, true, true, false, false, true
	};
	
	/**
	 * Empty Constructor
	 */
	public AnalyticsOracleAppServer () {
		List <String> appServers = new ArrayList<>();
		for( int i = 0; i < APP_SERVER_TYPES.length; i++ ) {
			appServers.add( APP_SERVER_TYPES[i] );
		}
		setType( TYPE );
		setComponents( COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS, COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS, COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS, COMPONENT_REQUIRED, COMPONENT_HIDDEN );
		setForAppServer( appServers );
		// This must follow setComponents because it reads host, request port and instance from the
		// components.
		setGeneratedComponents();
		//set the sequence order from Resource Sequence Handler based on the type
		//used mostly for installer 
		setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
	}
	
	/**
	 * Non-Empty Constructor
	 * @param name
	 */
	public AnalyticsOracleAppServer (String name) {
		List <String> appServers = new ArrayList<>();
		for( int i = 0; i < APP_SERVER_TYPES.length; i++ ) {
			appServers.add( APP_SERVER_TYPES[i] );
		}
		//set name with component passed in name field
		setName( name );
		setForAppServer( appServers );
		setType( TYPE );
		
		//sets the component for each resource installation
		setComponents( COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS, COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS, COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS, COMPONENT_REQUIRED, COMPONENT_HIDDEN );
		setGeneratedComponents();
		//set the sequence order from Resource Sequence Handler based on the type.
		// used mostly for installer.
		setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
	}
	
	@Override
	public void setGeneratedComponents() {
		// This is null when the oracle_home system property is not set.
		setInstallDirectory( System.getProperty("oracle_home") );
		setDeployerUri(MessageFormat.format("deployer:oc4j:opmn://{0}:{1}/{2}", getHost(), getRequestPort(), getInstance()));
	}

	@Override
	public boolean validate() throws InstallerException {
		log.debug("Validating AnalyticsOracleAppServer resource");
		
		//Advisor Group and Advisor Instance need to be different than the 
		//MarkView group and instance. Will throw if they are, but at this point
		//the user should know not to do that.
				
		//List of resources "dependent" on this resource
		Map<String, Resource> dependentResources = getDependentResources();
						
		if(dependentResources.size() != 1) {
			throw new UserVisibleException("The AnalyticsOracleAppServer resource should have a dependency on the OracleAppServer " +
									"\nresource. Found 0 dependent resources.");
		}	
		
		// The dependency is looked up under the key "OracleAppServer".
		OracleAppServer resource = (OracleAppServer)dependentResources.get("OracleAppServer");		
		
		// Host, request port and admin credentials come from the MarkView app server. Only the
		// instance and group come from this resource.
		String host = resource.getHost();
		String requestPort = resource.getRequestPort();
		String markviewInstance = resource.getInstance();
		String markviewGroup = resource.getClusterGroup();				
		String user = resource.getAdminUser();
		String password = resource.getAdminPassword();
		String oasInstance = resource.getOasAdminInstance();
		String oasGroup = resource.getOasAdminGroup();
		
		//Advisor Group and Advisor Instance need to be different than the 
		//MarkView group and instance
		String advisorInstance = this.getInstance();
		String advisorGroup = this.getClusterGroup();
		
		//If the Advisor instance and group is not different
		if (StringUtils.isEqual(advisorGroup, markviewGroup, true)) {
			throw new UserVisibleException(MessageFormat.format("The {0} cannot be the same as the {1}. " +
														"\nSpecify a different {2}.",
														COMPONENT_DISPLAYS[GROUP],
														OracleAppServer.COMPONENT_DISPLAYS[GROUP],
														COMPONENT_DISPLAYS[GROUP]));
		}
		
		if (StringUtils.isEqual(advisorInstance, markviewInstance, true)) {
			throw new UserVisibleException(MessageFormat.format("The {0} cannot be the same as the {1}. " +
														"\nSpecify a different {2}.",
														COMPONENT_DISPLAYS[INSTANCE],
														OracleAppServer.COMPONENT_DISPLAYS[INSTANCE],
														COMPONENT_DISPLAYS[INSTANCE]));
		}
		//The advisor and oas administration instance and group must be different
		
		if (StringUtils.isEqual(advisorGroup , oasGroup, true)) {
			throw new UserVisibleException(MessageFormat.format("The {0} cannot be the same as the {1}. " +
														"\nSpecify a different {2}.",
														COMPONENT_DISPLAYS[GROUP],
														OracleAppServer.COMPONENT_DISPLAYS[OAS_GROUP],
														COMPONENT_DISPLAYS[GROUP]));
		}
		
		if (StringUtils.isEqual(advisorInstance, oasInstance, true)) {
			throw new UserVisibleException(MessageFormat.format("The {0} cannot be the same as the {1}. " +
														"\nSpecify a different {2}.",
														COMPONENT_DISPLAYS[INSTANCE],
														OracleAppServer.COMPONENT_DISPLAYS[OAS_INSTANCE],
														COMPONENT_DISPLAYS[INSTANCE]));
		}
		
		
		// This replaces the URI from setGeneratedComponents with one built from the MarkView host
		// and port plus the Advisor instance.
		setDeployerUri(MessageFormat.format("deployer:oc4j:opmn://{0}:{1}/{2}", host, requestPort, advisorInstance));
		
		OracleContainer contain = getOracleContainer(
			    host,
			    requestPort,
			    advisorInstance,
			    user,
			    password, false
		);
		
		//make sure advisor instance either exists and is running or needs to be 
		//created
		instanceExistsAndRunning(contain, advisorInstance, advisorGroup);
		
		// Group membership is checked only after the instance has been confirmed running or set up
		// for creation.
		instanceExistsInGroup(contain, advisorInstance, advisorGroup);
		
		return true;
	}
		
}
