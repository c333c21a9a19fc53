/*
 * Describes the Advisor schema's Oracle connection as nine named form components, and checks them
 * against the MarkView database connection it depends on. Nine parallel arrays, all indexed by
 * position, give each field's name, widget, label, validator, default, comment, options and
 * required or hidden flag, and both constructors register them with setComponents. Each accessor
 * reads or writes one position in COMPONENT_NAMES. validate checks the single dependency and the
 * user name, may copy connection fields from the dependency, probes the host and port, opens a
 * connection and checks the spaces.
 */
package com.selneren.installer.resource;

import com.selneren.common.db.SchemaException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.UserVisibleException;

import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AnalyticsDatabaseConnection extends OracleDatabaseConnection {
	
	private static final Log log = Logging.getLog(AnalyticsDatabaseConnection.class);
	
	public static final String TYPE = "AnalyticsDatabaseConnection";
	
	/**
	 * Positions here fix what each accessor reads: 0 user, 1 password, 2 tablespace, 3 indexspace,
	 * 4 markViewDBInstance, 5 host, 6 port, 7 sid, 8 dbType. Every parallel array below must keep
	 * nine entries in this same order.
	 */
	private final String [] COMPONENT_NAMES = new String[] {
			"user", "password", "tablespace", "indexspace", "markViewDBInstance", "host", "port", "sid", "dbType"
	};
	
	private final String [] COMPONENT_TYPES = new String[] {
			"text", "password", "text", "text", "radiobutton",  "text", "text", "text", "text"
	};
	
	private final String [] COMPONENT_DISPLAYS = new String [] {
			"Advisor Schema Username", "Advisor Schema Password",  "Tablespace", "Indexspace", 
			"Advisor and MarkView Schema Database", "Host", "Port", "SID", "DB Type"
	};
	
	private final String [] COMPONENT_VALIDATOR_CLASS_NAMES = new String[] {
			"", "", "", "", "", "", "", "", ""
	};
	
	private final String [] COMPONENT_VALIDATOR_ARGUMENTS = new String[] {
			"", "", "", "", "", "", "", "", ""
	};
	
	/**
	 * Index 4 starts as "same", so isMarkViewDBInstance is true until the user picks "different".
	 * In that case validate fills host, port and sid from the MarkView resource.
	 */
	private final String [] COMPONENT_DEFAULT_VALUES = new String [] {
			"", "", "", "", "same", "", "", "", "oracle" 
	};
	
	private final String[] COMPONENT_COMMENTS = new String [] { 
			"", "", "", "", "Remaining fields are only required if Advisor is NOT on the same database instance as MarkView",
			"Enter host with fully qualified domain", "", "", ""
	};
	
	/**
	 * Only user, password, tablespace and indexspace are required. The connection fields can come
	 * from the dependency when the instance is "same".
	 */
	private final boolean [] COMPONENT_REQUIRED = new boolean [] { 
			true, true, true, true, false, false, false, false, false 
	};
	
	private final boolean [] COMPONENT_HIDDEN = new boolean [] { 
			false, false, false, false, true, true, true, true, true
	};
	
	/**
	 * The options list sits only at index 4, matching the single "radiobutton" entry in
	 * COMPONENT_TYPES.
	 */
	private final List [] COMPONENT_OPTIONS = new List[] { null, null, null, null, 
			Arrays.asList(new String[] {"same", "different"}), null, null, null, null
	};
	
	/**
	 * Empty Constructor
	 */
	public AnalyticsDatabaseConnection (){
		// Unlike the second constructor, this one sets no name before registering the components.
		setComponents( COMPONENT_NAMES, 
					   COMPONENT_TYPES, 
					   COMPONENT_DISPLAYS, 
					   COMPONENT_VALIDATOR_CLASS_NAMES, 
					   COMPONENT_VALIDATOR_ARGUMENTS, 
					   COMPONENT_DEFAULT_VALUES, 
					   COMPONENT_COMMENTS, 
					   COMPONENT_OPTIONS, 
					   COMPONENT_REQUIRED, 
					   COMPONENT_HIDDEN);
		
		setType( TYPE );
		//set the sequence order from Resource Sequence Handler based on the type
		//used mostly for installer 
		setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
	}
	
	
	/**
	 * 2nd Non-Empty Constructor
	 * @param name
	 */
	public AnalyticsDatabaseConnection ( String name ) {
		//set name with the component passed in name field
		setName(name);
		setComponents( COMPONENT_NAMES, 
					   COMPONENT_TYPES, 
					   COMPONENT_DISPLAYS, 
					   COMPONENT_VALIDATOR_CLASS_NAMES, 
					   COMPONENT_VALIDATOR_ARGUMENTS, 
					   COMPONENT_DEFAULT_VALUES, 
					   COMPONENT_COMMENTS, 
					   COMPONENT_OPTIONS, 
					   COMPONENT_REQUIRED, 
					   COMPONENT_HIDDEN);
		
		setType( TYPE );
		//set the sequence order from Resource Sequence Handler based on the type.
		//used mostly for installer.
		setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
	}
	
	/*
	 * Override the validate from OracleDatabaseConnection
	 * New validate with the correcting for the dependencies.
	 */
	@Override
	public boolean validate() throws InstallerException {
		
		//List of resources "dependent" on this resource
		Map<String, Resource> dependentResources = getDependentResources();
		String s = null;
		Connection c = null;
		String errorMessage = null;
		
		try {
						
			// Exactly one dependency is allowed, so zero or two both fail here. This check also
			// keeps iter.next() below from running on an empty map.
			if(dependentResources.size() != 1) {
				throw new InstallerException("Advisor should have a dependency on MarkView database connection resource. Found " + dependentResources.size() + " dependent resources");
			}			
			
			Collection<Resource> resources = dependentResources.values();
			Iterator<Resource> iter = resources.iterator();			
			Resource resource = iter.next();
			
			if ((resource instanceof OracleDatabaseConnection) != true) {
				s = "The dependent resource for AnalyticsDBConnection is not an instance of oracleDatabaseConnection. ";
				log.error("AnalyticsDBConnection: " + s);
				throw new InstallerException(s);
			}
			
			OracleDatabaseConnection dbConnResource = (OracleDatabaseConnection)resource;
			
			// The comparison uses String.equals, so it is case-sensitive: "ADV" and "adv" count as
			// different users.
			if(getUser().equals(dbConnResource.getUser())) {
				s = "Advisor username cannot be the same as the MarkView username. ";
				log.error("AnalyticsDBConnection: " + s);
				throw new InstallerException(s + "\n Correct the username fields ");
			}
			
			//set the host, port and sid from dependent resources
			//if MarkView DB instance
			
			if (isMarkViewDBInstance() == true) {
				// These setters overwrite the stored host, port and sid component values. This
				// must happen before the socket probe, which reads them back through getHost and
				// getPort.
				setHost(dbConnResource.getHost());
                setPort(dbConnResource.getPort());
                setSid(dbConnResource.getSid());
			}
			
			try {
				// A plain TCP connect that is closed at once, only to prove the host and port are
				// reachable. A port of "1521" parses to 1521, while "" or "15x" throws
				// NumberFormatException and gets the same message.
				new Socket( getHost(),Integer.parseInt(getPort())).close();
			} catch (IOException io) {
				throw new InstallerException ("Could not validate DB host name and port number. \n Correct the values of Host and Port fields", io);				
			} catch (NumberFormatException nfe) {
				throw new InstallerException ("Could not validate DB host name and port number. \n Correct the values of Host and Port fields", nfe);
			}
			
			try {
				// Any SchemaException is reported as a bad username or password, whatever its real
				// cause.
				c = createConnection();
			} catch (SchemaException se) {
				throw new InstallerException("Could not create a DB connection. Invalid username/password. \n Correct the values of Schema username and Schema password fields", se);
			}
			
			try{
				//method to check tablespace and indexspace
				errorMessage = validateTablespaces (c);
				// validateTablespaces returns null when both spaces check out, or an error text to
				// show the user.
				if (errorMessage != null) {
					throw new InstallerException(errorMessage);
				}
			} catch (SQLException se) {
				throw new InstallerException("Error while checking table space and index space names.", se);
			}
		
		} catch (InstallerException e) {
			// Every InstallerException thrown above, including those raised inside the nested try
			// blocks, ends here. It is logged and rethrown as UserVisibleException with the
			// original message as detail.
			s = "Error thrown while validating Analytics Database Information";
			log.error(s, e);
			throw new UserVisibleException(s, e.getMessage(), e);
		} finally {
			// Runs on success and on failure, so an opened connection is closed either way. A
			// failed close is only logged, so it neither replaces the exception being thrown nor
			// the true result.
			try {
				if (c != null) {
					c.close();
				}
															
			} catch ( SQLException sqle ) {
				log.error("Failed to correctly close result set or connection to database. " + sqle.getMessage());
			}
		}		
		// Reached only when no check threw, so the method never returns false.
		log.debug("Validated: Was able to establish connection to database.");
		return true;
	}
	
	/*
	 * Overide the getUser() method from OracleDatabaseConnection
	 */
	@Override
	public String getUser() {
		// Reads by component name from the map built in the constructor, not from any state in
		// OracleDatabaseConnection, so these overrides follow this class's field layout.
		return getCompValue(COMPONENT_NAMES[0]);
	}

	@Override
	public void setUser(String user) {
		// Writes the component value, so values set here are what validate and the installer later
		// read back.
		setCompValue(COMPONENT_NAMES[0], user);
	}
	/*
	 *  Overide the getPassword() from OracleDatabaseConnection
	 */
	@Override
	public String getPassword() {
		return getCompValue(COMPONENT_NAMES[1]);
	}

	@Override
	public void setPassword(String password) {
		setCompValue(COMPONENT_NAMES[1], password);
	}

	/*
	 * Overide the getTablespace() method from OracleDatabaseConnection
	 */
	@Override
	public String getTablespace() {
		return getCompValue(COMPONENT_NAMES[2]);
	}

	@Override
	public void setTablespace(String tablespace) {
		setCompValue(COMPONENT_NAMES[2], tablespace);
	}

	/*
	 * Overide the getIndexspace() method from OracleDatabaseConnection
	 */
	@Override
	public String getIndexspace() {
		return getCompValue(COMPONENT_NAMES[3]);
	}

	@Override
	public void setIndexspace(String indexspace) {
		setCompValue(COMPONENT_NAMES[3], indexspace);
	}
	
	/**
	 *  Reads from the user selection in the GUI
	 *  Uses the radio button option
	 *  returns the string "same" or "different"
	 *  based on user option.
	 * @return
	 */
	
	public String getMarkViewDBInstance() {
		return getCompValue(COMPONENT_NAMES[4]);
	}
	
	public boolean isMarkViewDBInstance() {
		// An exact, case-sensitive match on "same". "different", or any other text, gives false,
		// and validate then uses the host, port and sid the user entered.
		if (getMarkViewDBInstance().equals("same")) {
			return true;
		}
		return false;		
	}

	public void setMarkViewDBInstance(String markViewInstance) {
		setCompValue(COMPONENT_NAMES[4], markViewInstance);
	}
	
	/*
	 * Overide the getHost() method from OracleDatabaseConnection
	 */
	@Override
	public String getHost() {
		return getCompValue(COMPONENT_NAMES[5]);
	}
	
	@Override
	public void setHost(String host) {
		 // validate calls this for the "same" case, so the hidden host field ends up holding the
		 // MarkView host after validation.
		 setCompValue(COMPONENT_NAMES[5], host);
	}

	/*
	 * Overide the getPort() method from OracleDatabaseConnection
	 */
	@Override
	public String getPort() {
		return getCompValue(COMPONENT_NAMES[6]);
	}

	@Override
	public void setPort(String port) {
		 setCompValue(COMPONENT_NAMES[6], port);
	}
	
	/*
	 * Overide the getSid() method from OracleDatabaseConnection
	 */
	@Override
	public String getSid() {
		return getCompValue(COMPONENT_NAMES[7]);
	}

	@Override
	public void setSid(String sid) {
		 setCompValue(COMPONENT_NAMES[7], sid);
	}
	
	/*
	 * Overide the getDbType() method from OracleDatabaseConnection
	 */
	@Override
	public String getDbType() {
		return getCompValue(COMPONENT_NAMES[8]);
	}
	
	@Override
	public void setDbType( String dbType ) {
		 // dbType defaults to "oracle" and is hidden, so it keeps that value unless set here.
		 setCompValue(COMPONENT_NAMES[8], dbType);
	}

}
