package com.selneren.installer.resource;

import com.selneren.common.exception.CommonException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.StringUtils;
import com.selneren.installer.InstallerException;
import com.selneren.installer.UserVisibleException;

import java.util.Arrays;
import java.util.List;

/**
 * This class contains values necessary to create a SAP RFC Connection resource in an
 * InstallerDocument.
 */
public class SAPRFCConnectionInstance extends Resource
{
    private static final Log log         = Logging.getLog(SAPRFCConnectionInstance.class);
	/**The specific Type for this Resource.*/
	public static final String TYPE 	 = "SAPRFCConnectionInstance";
	
	/**
	 * The order in which the Componenets are defined below
	 * These values are used for get and set values
	 */
	private static final transient int GATEWAY_SERVER_IDX = 0;
	/**
	 * Each *_IDX constant must equal the position of its name in COMPONENT_NAMES and in the
	 * parallel arrays. UNICODE_IDX is 3, which is also where the N/Y option list sits.
	 */
	private static final transient int GATEWAY_HOST_IDX = 1;
	private static final transient int PROGRAM_ID_IDX = 2;
	private static final transient int UNICODE_IDX = 3;
	private static final transient int MAX_CONNECTIONS_IDX = 4;
	

	/**Component Names*/
	private final        String[] COMPONENT_NAMES = {
	    "gatewayServer",
		"gatewayHost",
		"programId",
		"unicode",
		"maxConnections"
	};
	
	/**Component Types*/
	private final        String[] COMPONENT_TYPES = {
	    "text",
	    "text",
	    "text",
	    "radiobutton",
	    "text"
	};
	
	/**Component Display Names*/
	private final        String[] COMPONENT_DISPLAYS =
		{
	    	"Gateway Server",
	    	"Gateway Host",
	    	"Program ID",
	    	"Unicode",
	    	"Maximum Connections"
	     };
		
	/**
	 * Component Validator Classes.
	 * */
	private final        String[] COMPONENT_VALIDATOR_CLASS_NAMES = {
		"",
		"",
		"",
		"",
		""
	};
	
	/**Component arguments for each Component Validator.*/
	private final        String[] COMPONENT_VALIDATOR_ARGUMENTS = {
		"",
		"",
		"",
		"",
		""
	};
	
	/**
	 * Component Default Values. Need to have the same order 
	 * as the Component Names
	 */
	private final        String[] COMPONENT_DEFAULT_VALUES =
		{
	    	"sapgw00",
	    	"server.domain.com",
	    	"MARKVIEWSVR01",
	    	"N",
	    	"5"
	     };
		
	/**Component Comments.*/
	private final        String[] COMPONENT_COMMENTS =
		{
	    	"",
	    	"",
	    	"",
	    	"",
	    	""
	     };
		
	/**Component Options.*/
	@SuppressWarnings("rawtypes")
	private final        List[] COMPONENT_OPTIONS = {
		null, 
		null,
		null,
		Arrays.asList(new String[]{"N", "Y"}),
		null
	};


	/**
	 * Constructor - Constructs an InstallerDocument of type "SAPRFCConnectionInstance", sets the components,
	 * and sets it's sequence number.
	 */
	public SAPRFCConnectionInstance() {
		super();
		// The parallel arrays must keep matching lengths. The unicode component defaults to "N",
		// one of the two values in its option list.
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
	
	public SAPRFCConnectionInstance(String name) {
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
	 * Return the Gateway Host
	 * @return Return the Gateway Host
	 */
	public String getGatewayHost(){
		return getCompValue(COMPONENT_NAMES[GATEWAY_HOST_IDX]);
	}
	
	/**
	 * Set the Gateway Host for NetWeaver
	 * @param gatewayHost The Gateway Host for NetWeaver
	 */
	public void setGatewayHost(String gatewayHost){
		setCompValue(COMPONENT_NAMES[GATEWAY_HOST_IDX], gatewayHost);
	}
	
	/**
	 * Return the Gateway Server Name.
	 * @return The Gateway Server Name.
	 */
	public String getGatewayServer(){
		return getCompValue(COMPONENT_NAMES[GATEWAY_SERVER_IDX]);
	}
	
	/**
	 * Set the Gateway Server<br>
	 * Eg; sapgw00
	 * @param gatewayServer The Gateway Server.
	 */
	public void setGatewayServer(String gatewayServer){
		setCompValue(COMPONENT_NAMES[GATEWAY_SERVER_IDX], gatewayServer);
	}
		
	/**
	 * Return true or false for unicode option.
	 * @return the unicode value.
	 * @throws ResourceException if the value cannot be converted to a boolean
	 */
	public boolean isUnicode() throws ResourceException {
		// The stored flag is converted by StringUtils.toBoolean. A CommonException from it is
		// rethrown as ResourceException, with the cause kept.
		try {          
			return StringUtils.toBoolean(getUnicode());
		} catch (CommonException ce) {
			throw new ResourceException("Bad value for isUnicode field. The value should be boolean convertable",ce);
		}
	}
	
	/**
	 * Return the unicode flag.
	 * @return The unicode flag.
	 */
	public String getUnicode() {
		return getCompValue(COMPONENT_NAMES[UNICODE_IDX]);
	}

	/**
	 * Set is unicode for NetWeaver.
	 * @param unicode Unicode for NetWeaver.
	 */
	public void setUnicode(String unicode) {
		setCompValue(COMPONENT_NAMES[UNICODE_IDX], unicode);
	}

	/**
	 * Return the program id for NetWeaver
	 * @return the program id
	 */
	public String getProgramId(){
		return getCompValue(COMPONENT_NAMES[PROGRAM_ID_IDX]);
	}
	
	/**
	 * Set the program id.
	 * @param programId The program id.
	 */
	public void setProgramId(String programId){
		setCompValue(COMPONENT_NAMES[PROGRAM_ID_IDX], programId);
	}

	/**
	 * Return the Max Connection allowed to the Netweaver Server
	 * @return The maximum number of connections.
	 */
	public String getMaxConnections(){
		return getCompValue(COMPONENT_NAMES[MAX_CONNECTIONS_IDX]);
	}

	/**
	 * Set the the Max Connection allowed to the Netweaver Server
	 * @param maxConnections The maximum number of connections.
	 */
	public void setMaxConnections(String maxConnections){
		setCompValue(COMPONENT_NAMES[MAX_CONNECTIONS_IDX], maxConnections);
	}

	@Override
	public boolean validate() throws InstallerException
	{
		// The checks run only when Unicode is exactly one character. A null, empty or longer value
		// goes to the else branch and gets the same message as an invalid option. A single
		// character other than Y or N passes the length checks first and then fails the option
		// check.
		if(getUnicode() != null && getUnicode().length() == 1) {
			// Validate BAPI Gateway Server
			if(getGatewayServer().length()>255) {
				String error = "The Gateway Server supplied cannot be greater than 255 characters.";
				log.debug(error);
				throw new UserVisibleException(error);				
			}

			// Validate BAPI Gateway Host
			if(getGatewayHost().length()>255) {
				String error = "The Gateway Host supplied cannot be greater than 255 characters.";
				log.debug(error);
				throw new UserVisibleException(error);						
			}

			// Validate BAPI Program ID
			if(getProgramId().length()>255) {
				String error = "The Program ID supplied cannot be greater than 255 characters.";
				log.debug(error);
				throw new UserVisibleException(error);					
			}
			
			// Validate BAPI Maximum Connections
			if(getMaxConnections()==null || getMaxConnections().length()<1 ) {
				String error = "The Maximum Connections cannot be left blank.";
				log.debug(error);
				throw new UserVisibleException(error);	
			}

			// Unicode must be one of the offered options
			if(!"Y".equals(getUnicode()) && !"N".equals(getUnicode())) {
				String error = "The SAP Unicode supplied to the SAP RFC Connection Instance is not valid. "+
				               "Valid options are [N, Y] but the option received was [" + getUnicode() +"]";
				log.debug(error);
				throw new UserVisibleException(error);
			}
		
			// The accepted range is 1 to 9999. For example, "5" passes, "0" and "10000" fail, and
			// "5x" lands in the NumberFormatException handler. UserVisibleException thrown inside
			// passes through the catch unchanged.
			try	{
				if(!"".equals(getMaxConnections()))

				{
					Integer maxConns = new Integer(getMaxConnections());
		    		if (maxConns.intValue() < 1)
					{
		    			String error = "The Maximum Connections supplied must be greater than 0.";
		    			log.debug(error);
		    			throw new UserVisibleException(error);
					}
		    		if (maxConns.intValue() > 9999)
					{
						String error = "The Maximum Connections supplied cannot be greater than 9999.";
						log.debug(error);
						throw new UserVisibleException(error);
					}
		    	}
			}
			catch(NumberFormatException e) {
				String error = "The Maximum Connections supplied is not a valid number [" + getMaxConnections() +"]";
				log.debug(error);
				throw new UserVisibleException(error, e);
			}

			// Reached only after every check above has passed.
			return true;
		}
		else {
			
			String error = "The SAP Unicode supplied to the SAP RFC Connection Instance is not valid. "+
			               "Valid options are [N, Y] but the option received was [" + getUnicode() +"]";
			log.debug(error);
			throw new UserVisibleException(error);	
		}
	}
}
