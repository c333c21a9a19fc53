/*
 * Describes an Oracle schema connection as a set of named installer components, checks it against
 * a live database, and reads facts about the schema from it. The values live in the base class
 * component store and are reached through getters and setters that use fixed positions in
 * COMPONENT_NAMES. validate runs its checks in a fixed order: port parse, host lookup, raw socket
 * connect, JDBC connection, tablespace check, then logging directory check, and it stops at the
 * first failure. queryPrivileges and getDatabaseVersion each open their own connection through
 * createConnection and close it before they return.
 */
package com.selneren.installer.resource;

import com.selneren.common.db.SchemaException;
import com.selneren.common.db.resource.DbResource;
import com.selneren.common.db.resource.OracleDbResource;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.UserVisibleException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class OracleDatabaseConnection extends DatabaseResource {

	private static final Log log = Logging.getLog(OracleDatabaseConnection.class);

	public final static String TYPE = "OracleDatabaseConnection";
	
	/**
	 * The component arrays are parallel: position i in every array describes the same field, so
	 * all of them must keep the same length and order, and the getters below hard-code these
	 * positions (host is 2, dbType is 8).
	 */
	private final String[] COMPONENT_NAMES             = { "user", "password", "host", "port", "sid", "tablespace", "indexspace", "loggingDirectory", "dbType" };
	private final String[] COMPONENT_TYPES             = { "text", "password", "text", "text", "text", "text", "text", "text", "text"};
	private final String[] COMPONENT_DISPLAYS          = { "Schema Username", "Schema Password", "Host", "Port", "SID", "Tablespace", "Indexspace", "Logging Directory", "DB Type"};
	private final String[] COMPONENT_VALIDATOR_CLASS_NAMES = { "", "", "", "", "", "", "", "", ""};
	private final String[] COMPONENT_VALIDATOR_ARGUMENTS   = { "", "", "", "", "", "", "", "", ""};
	/**
	 * dbType is the only field with a default, and it is hidden and optional, so it is not
	 * prompted for and starts as oracle.
	 */
	private final String[] COMPONENT_DEFAULT_VALUES    = { "", "", "", "", "", "", "", "", "oracle"};
	private final String[] COMPONENT_COMMENTS          = { "", "", "Enter host with fully qualified domain", "", "", "", "", "Enter logging directory used by database jobs", ""};
	private final boolean[] COMPONENT_REQUIRED         = { true, true, true, true, true, true, true, true, false};	
	private final boolean[] COMPONENT_HIDDEN		   = { false, false, false, false, false, false, false, false, true};

	@SuppressWarnings("unchecked")
	private final List[]   COMPONENT_OPTIONS           = { null, null, null, null, null, null, null, null, null};
	
	public OracleDatabaseConnection() {
		super();

		setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS, COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS, COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS, COMPONENT_REQUIRED, COMPONENT_HIDDEN);
		setType(TYPE);
		// Each new instance takes a sequence number from ResourceSequenceHandler keyed by TYPE.
		setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
	}

	public OracleDatabaseConnection(String name) {
		super();

		// The name is set before the components; getDatabaseProperties uses it as the prefix of
		// every key.
		setName(name);

		setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS, COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS, COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS, COMPONENT_REQUIRED, COMPONENT_HIDDEN);
		setType(TYPE);
		setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
	}

	/*
	 * Checks that table space name and index space name to make sure they are valid.
	 * Returns an error message, or null when both are valid.
	 */
    protected String validateTablespaces(Connection c) throws SQLException {
		PreparedStatement statement = null;
        ResultSet results = null;
        boolean tableRetval = false;
        boolean indexRetval = false;
        // Collects every row read so that the error message can list the choices. Reading stops
        // once both names match, so the list is complete only when a name is missing, which is
        // exactly when it is used.
        List<String> availableTablespaces = new ArrayList<String>();
        try {
        	// Only get locally managed tablespaces
        	// Any locally managed tablespace will be returned for either the table or index spaces
        	// since we don't know which are table spaces and which are index spaces.

			statement = c.prepareStatement("SELECT tablespace_name FROM user_tablespaces WHERE extent_management = 'LOCAL'");
			results = statement.executeQuery();

			// Keep reading until both the table space and the index space have been found
			while(results.next() && !(tableRetval && indexRetval)) {
				availableTablespaces.add(results.getString(1));
				// Names are compared without regard to case, so users and USERS match.
				if (results.getString(1).equalsIgnoreCase(getTablespace())) tableRetval = true;
				if (results.getString(1).equalsIgnoreCase(getIndexspace())) indexRetval = true;
			}
        }
        finally {
        	if (results != null) {
        		results.close();
        	}
        	if (statement != null) {
        		statement.close();
        	}
        }

        String errorMessage = null;
        // If the query returns no rows at all, both flags stay false and the message lists nothing
        // after its heading.
        if (!tableRetval || !indexRetval) {
        	errorMessage = "\n Tablespace is invalid because you do not have access to the specified";
        	if (!tableRetval && !indexRetval) {
        		errorMessage = errorMessage.concat(" tablespaces ["+getTablespace()+" and "+getIndexspace()+"] or the " +
        										   "tablespaces are not locally managed.");
        	}
        	else if (!tableRetval) {
        		errorMessage = errorMessage.concat(" tablespace ["+getTablespace()+"] or the tablespace is not " +
        										   "locally managed.");
        	}
        	else {
        		errorMessage = errorMessage.concat(" tablespace ["+getIndexspace()+"] or the tablespace is not " +
				   								   "locally managed.");
        	}
        	errorMessage = errorMessage.concat("\n Enter one of the following tablespaces: \n");
        	int i;
        	// Prints full rows of three names. For 7 names the bound is 7 minus 1, which is 6, so
        	// i takes 0 and 3, and the seventh name is added by the loop below.
        	for (i=0; i<availableTablespaces.size()-availableTablespaces.size()%3; i+=3) {
        		errorMessage = errorMessage.concat(availableTablespaces.get(i)).concat(", ");
        		errorMessage = errorMessage.concat(availableTablespaces.get(i+1)).concat(", ");
        		errorMessage = errorMessage.concat(availableTablespaces.get(i+2)).concat("\n");
        	}
        	while(i<availableTablespaces.size()) {
        		errorMessage = errorMessage.concat(availableTablespaces.get(i++)).concat(", ");
        	}
        	// Drop the trailing separator
        	if (errorMessage.endsWith(", ")) {
        		errorMessage = errorMessage.substring(0, errorMessage.length()-2);
        	} else {
        		errorMessage = errorMessage.substring(0, errorMessage.length()-1);
        	}
        }
      
        return errorMessage;
	}
    
    protected String validateLoggingDirectory(Connection c) throws SQLException {
    	// The logging dir must be one of the 'utl_file_dir' system parameter entries
    	// or a directory listed in all_directories.

 		PreparedStatement statement = null;
        ResultSet results = null;
        
        String validDirectoriesString = "";
        boolean isValid = false;

        try {
        	// Create a collection of valid dir. First get the set of utl_file_dir.
        	statement = c.prepareStatement("select value from v$parameter where name = 'utl_file_dir'");
			results = statement.executeQuery();
			String utlFileDir = "";
			// If several rows come back, only the last value is kept.
			while(results.next()) {			
				utlFileDir = results.getString(1);
			}
			results.close();
			statement.close();
			
        	// Collect valid directories
        	// Use a TreeSet to ensure alpha listing
        	Collection<String> validDirectories = new TreeSet<String>();
        	if (utlFileDir != null) {
        		// The parameter holds a comma-separated list, and splitting also strips the spaces
        		// around each comma, so "/a , /b" gives /a and /b.
        		String[] utlFileDirList = utlFileDir.split("\\s*,\\s*");
        		for (int i=0; i<utlFileDirList.length; i++) {
        			validDirectories.add(utlFileDirList[i]);
        		}
        	}
    				
			statement = c.prepareStatement("select directory_name from all_directories");
			results = statement.executeQuery();

			while (results.next()) {
					validDirectories.add(results.getString(1));
			}
			results.close();
			statement.close();

			Iterator<String> validDirectoryItr = validDirectories.iterator();
			String validDirectory = null;
			while (validDirectoryItr.hasNext()) {
				validDirectory = validDirectoryItr.next();
				validDirectoriesString += validDirectory+"\n";
				// Uses an exact, case-sensitive match, unlike the tablespace check. The loop keeps
				// going after a match so that the full list is still built.
				if (validDirectory.equals(getLoggingDirectory())) {
	        		isValid = true;
	        	}        
			}
        }
        finally {
        	if (results != null) {
        		results.close();
        	}
        	if (statement != null) {
        		statement.close();
        	}
        }
        
        String errorMessage = null;
    	// An empty list string means neither source gave any directory, so the second message
    	// explains how to add one.
    	if (!isValid && !validDirectoriesString.equals("")) {
			 errorMessage = "The Logging Directory is not properly set.\n\n" 
	    		+ "Please use one of the following legal Logging Directories\n" 
	    		+ validDirectoriesString;
		}
    	else if (!isValid) {
			 errorMessage = "The Logging Directory is not properly set.\n" 
	    		+ "There are no valid logging directories configured in the database.\n\n"
	    		+ "To create a logging directory in the database you can:\n"
	    		+ "  * Configure a utl_file_dir, OR\n"
	    		+ "  * Grant write privileges on a directory object to the MarkView Schema.\n"
	    			+ validDirectoriesString;
		}

    	return errorMessage;
	}

	/**
	 * Returns true only on success; every failed check raises an exception. Each
	 * InstallerException from a check is logged and rethrown as a UserVisibleException that
	 * carries the check's own message. The connection opened below is closed in the finally block
	 * whatever the outcome.
	 */
	@Override
	public boolean validate() throws InstallerException {
		Connection c = null;
		
		String errorMessage = null;
    	try {
    		
    		int port = -1;
    		
    		InetAddress hostAddress = null;
    		
    		try {
    			// A blank or non-numeric port fails here, before any network access.
    			port = Integer.parseInt(this.getPort());
    		} catch (NumberFormatException ne) {
    			throw new InstallerException("Could not validate the DB port number. \n Correct the value in the Port field.", ne);
    		}
    		
    		try {
    			hostAddress = InetAddress.getByName(this.getHost());
    		} catch (UnknownHostException uh) {
    			throw new InstallerException("Could not validate the DB host name. \n Correct the value in the Host field.", uh);
    		}
    		
    		// Socket throws IllegalArgumentException for a port outside 0 to 65535, which is why
    		// that case is caught as well; the socket is closed at once.
    		try {
    			// Only checks that the host accepts connections on the port
    			new Socket(hostAddress, port).close();
    		} catch (IOException io) {
    			throw new InstallerException("Could not validate the DB host name and port number. \n Correct the values in the Host field and Port field.", io);
    		} catch (IllegalArgumentException il) {
    			throw new InstallerException("Could not validate the DB host name and port number. \n Correct the values in the Host field and Port field.", il);
    		}
    		
    		try {
    			// A SchemaException is reported as a bad username, password or SID, while any
    			// other failure is wrapped right away as a UserVisibleException with a generic
    			// internal error message.
    			c = createConnection();
    		}catch (SchemaException se) {
    			throw new InstallerException("Could not create a database connection. An invalid username, password, or SID was supplied. \n Please correct the values in the Schema Username, Schema Password, and SID fields.", se);
    		}catch (Throwable se) {
    			throw new UserVisibleException("An internal error occurred. Could not create a database connection. See logs for more details.", se);
    		}
    		
            try {
            	// The tablespace check runs before the logging directory check, so only the first
            	// problem found is reported.
            	errorMessage = validateTablespaces(c);
	    		if (errorMessage != null) {
	    			throw new InstallerException(errorMessage);
	    		}
	    		
            } catch (SQLException se) {
            	throw new InstallerException("Error while checking table space and index space names.", se);    		
            }
            
       		try {
            	errorMessage = validateLoggingDirectory(c);
	    		if (errorMessage != null) {
	    			throw new InstallerException(errorMessage);
	    		}
	    		
            } catch (SQLException se) {
            	throw new InstallerException("Error while checking logging directory.", se);    		
            }
            
            
    	} catch (InstallerException e) {
    		String s = "Error thrown while validating Oracle Database Information";
			log.error(s, e);
			throw new UserVisibleException(s, e.getMessage(), e);
    	}
    	finally {
    		try {
    			if (c != null) {
    				// A failure to close is only logged, so it never replaces the outcome of the
    				// checks.
    				c.close();
    			}
    		} catch (SQLException sqle) {
    			log.error("Failed to correctly close result set or connection to database. " + sqle.getMessage());
    		}
    	}
    	
    	log.debug("Validated: Was able to establish connection to database." );
    	return true;
	}

	public String getHost() {
		return getCompValue(COMPONENT_NAMES[2]);
	}	
	
	public void setHost(String host) {
		setCompValue(COMPONENT_NAMES[2],host);
	}

	public String getPassword() {
		return getCompValue(COMPONENT_NAMES[1]);
	}

	public void setPassword(String password) {
		setCompValue(COMPONENT_NAMES[1],password);
	}

	public String getPort() {
		return getCompValue(COMPONENT_NAMES[3]);
	}

	public void setPort(String port) {
		setCompValue(COMPONENT_NAMES[3],port);
	}

	public String getSid() {
		return getCompValue(COMPONENT_NAMES[4]);
	}

	public void setSid(String sid) {
		setCompValue(COMPONENT_NAMES[4],sid);
	}

	public String getUser() {
		return getCompValue(COMPONENT_NAMES[0]);
	}

	public void setUser(String user) {
		setCompValue(COMPONENT_NAMES[0],user);
	}

	public String getTablespace() {
		return getCompValue(COMPONENT_NAMES[5]);
	}

	public void setTablespace(String tablespace) {
		setCompValue(COMPONENT_NAMES[5],tablespace);
	}

	public String getIndexspace() {
		return getCompValue(COMPONENT_NAMES[6]);
	}

	public void setIndexspace(String indexspace) {
		setCompValue(COMPONENT_NAMES[6],indexspace);
	}

	public String getDbType() {
		return getCompValue(COMPONENT_NAMES[8]);
	}
	
	public void setDbType(String dbType) {
		setCompValue(COMPONENT_NAMES[8], dbType);
	}

	public String getLoggingDirectory() {
		return getCompValue(COMPONENT_NAMES[7]);
	}

	public void setLoggingDirectory(String loggingDirectory) {
		setCompValue(COMPONENT_NAMES[7],loggingDirectory);
	}

	@Override
	public Map<String, String> getDatabaseProperties() {
		
		// Keys are the resource name plus a suffix; for example, the name db gives db.host and
		// db.sid. dbType is always written as oracle rather than read from the dbType field, and
		// tablespace, indexspace and logging directory are left out.
		Map<String, String> retval = new HashMap<String, String>();
		retval.put(this.getName() + ".dbType", "oracle");
		retval.put(this.getName() + ".host", this.getHost());
		retval.put(this.getName() + ".port", this.getPort());
		retval.put(this.getName() + ".user", this.getUser());
		retval.put(this.getName() + ".password", this.getPassword());
		retval.put(this.getName() + ".sid", this.getSid());	
		
		return retval;
	}
	
	/**
	 * Query the system tables of the database and return list of current privileges available to schema.
	 * 
	 * @return List of system, table and Java privileges granted to the schema.
	 * @throws SQLException if the privileges cannot be queried.
	 */
	@Override
	public List<String> queryPrivileges() throws SQLException {
		List<String> privileges = new ArrayList<String>();
		
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = this.createConnection();
			
			// One statement serves all three queries, and each helper closes its result set before
			// the next query runs. The list holds system privileges first, then table privileges,
			// then Java ones.
			stmt = conn.createStatement();
			
			privileges.addAll(addSysPrivileges(stmt));
			privileges.addAll(addTablePrivileges(stmt));
			privileges.addAll(addJavaPrivileges(stmt));

		}
		finally {
			// Cleanup statement and connection
	    	try {
	    		// Each close has its own try, so a failed statement close still lets the
	    		// connection close, and neither failure escapes the finally block.
	    		if (stmt != null) {
	    			stmt.close();
	    		}
	    	} catch (SQLException se) {
	    		log.error("Failed to correctly close statement to database. " + se.getMessage());
	    	}
	    	try {
	    		if (conn != null) {
	    			conn.close();
	    		}
	    	} catch (SQLException se) {
	    		log.error("Failed to correctly close connection to database. " + se.getMessage());
	    	}
		}
		
		return privileges;
		
	}
	
	@Override
	public String getDatabaseVersion() throws InstallerException {
		String banner = "";
		String version = "";
		Connection conn = null;
		PreparedStatement statement = null;
	    ResultSet results = null;
	    try {
	    	conn = createConnection();
	    	// Only the first banner row starting with CORE is read. If there is none, banner stays
	    	// empty and the version comes back empty.
	    	statement = conn.prepareStatement("SELECT banner FROM v$version WHERE banner LIKE 'CORE%'");
	    	results = statement.executeQuery();
	    	if (results.next()) {
				banner = results.getString("banner");

	    	}
	    	log.debug(" Oracle database version is " + banner);
	    	
	    	// Make sure that the version passed back doesn't contain tabs and is 
	    	// structured in x.x.x
	    	String[] tokens = banner.split("\\.");

	    	if (tokens[0].lastIndexOf("\t") > -1) {
	    		// The substring keeps the tab itself, and the trim that follows removes it.
	    		tokens[0] = tokens[0].substring(tokens[0].lastIndexOf("\t"));
	    	}
	    	tokens[0] = tokens[0].trim();
	    	
	    	int lastTokenIndx = tokens.length - 1;
	    	
	    	if (tokens[lastTokenIndx].lastIndexOf("\t") > -1) {
	    		tokens[lastTokenIndx] = tokens[lastTokenIndx].substring(0, tokens[lastTokenIndx].lastIndexOf("\t"));
	    	}
	    	tokens[lastTokenIndx] = tokens[lastTokenIndx].trim();
	    	
	    	version = tokens[0];
	    	for (int i = 1; i < tokens.length; i++) {
	    		version = version.concat(".").concat(tokens[i]);
	    	}
	    	
	    } catch (Exception sqle) {
	    	throw new InstallerException("Unable to get the database version.", sqle);
	    } finally {
	    	// Cleanup ResultSet
	    	if (results != null) {
	    		// An exception thrown during this cleanup replaces any exception from the try
	    		// block.
	    		try {
	        		results.close();
	        	} catch (SQLException sqle) {
	        		throw new InstallerException("Unable to cleanup ResultSet from getting version information.");
	        	}
	    	}
	    	if (conn != null) {
	    		try {
	    			conn.close();
	    		} catch (SQLException sqle) {
	    			throw new InstallerException("Unable to cleanup connection from getting version information.");
	    		}
	    	}	    	
	    }
	    
	    return version;
	}
	

	
	/*
	 * Notes on comparison between resources: 
	 * Oracle - checks host, port, password, SID and user are same value; the name is not compared.
	 */
	
	@Override
	public boolean equals(DbResource resource) {
		// Only OracleDbResource arguments can match; any other DbResource is never equal. A field
		// that is null on this side is not compared, so it matches any value on the other side.
		if (OracleDbResource.class.isInstance(resource)) {
			OracleDbResource oracleResource = (OracleDbResource) resource;
			
            if (getHost() != null && !getHost().equals(oracleResource.getHost())) {
            	return false;
            }
            if (getPort() != null && !getPort().equals(oracleResource.getPort())) {
            	return false;
            }
            if (getPassword() != null && !getPassword().equals(oracleResource.getPassword())) {
            	return false;
            }
            if (getSid() != null && !getSid().equals(oracleResource.getSid())) {
            	return false;
            }
            // The other type exposes its user value as getUsername.
            if (getUser() != null && !getUser().equals(oracleResource.getUsername())) {
            	return false;
            }

            return true;
		}
		else {
			return false;
		}
	}
		
	/**
	 * Overloads rather than overrides Object.equals, so it is chosen only when the argument's
	 * static type is OracleDatabaseConnection. As above, a field that is null on this side matches
	 * anything.
	 */
	public boolean equals(OracleDatabaseConnection resource) {
		// Compare host, port, password, SID and user; the name is not compared.
        if (getHost() != null && !getHost().equals(resource.getHost())) {
        	return false;
        }
        if (getPort() != null && !getPort().equals(resource.getPort())) {
        	return false;
        }
        if (getPassword() != null && !getPassword().equals(resource.getPassword())) {
        	return false;
        }
        if (getSid() != null && !getSid().equals(resource.getSid())) {
        	return false;
        }
        if (getUser() != null && !getUser().equals(resource.getUser())) {
        	return false;
        }

        return true;
	}
	
	private List<String> addJavaPrivileges(Statement stmt) throws SQLException {
		List<String> retval = new ArrayList<String>();
		ResultSet rs = null;
		try {
			// Builds one call string per Java policy row; for example, the row SYS,
			// java.io.FilePermission, /tmp, read gives
			// dbms_java.grant_permission('SYS:java.io.FilePermission', '/tmp', 'read').
			rs = executeQuery(stmt, "SELECT type_schema, type_name, name, action FROM user_java_policy ");
	    	String type_name = "";
	    	String name = "";
	    	String action = "";
	    	while (rs.next()) {
	    		
    			type_name = rs.getString("type_name");
    			// A null column becomes an empty string so the text never reads null; type_schema
    			// has no such check.
    			if (rs.wasNull()) type_name = "";
    			name = rs.getString("name");
    			if (rs.wasNull()) name = "";
    			action = rs.getString("action");
    			if (rs.wasNull()) action = "";
	    		
	    		retval.add("dbms_java.grant_permission('"+rs.getString("type_schema")+":"+type_name+"', '"+name+"', '"+action+"')");
	    	}
		}
		finally {
			if (rs != null) {
				rs.close();
			}
		}
		return retval;
	}
	
	private List<String> addTablePrivileges(Statement stmt) throws SQLException {
		List<String> retval = new ArrayList<String>();
		ResultSet rs_tab_privs = null;
		try {
			// Lists only grants on objects owned by SYS or CTXSYS, each as privilege ON
			// owner.table, such as EXECUTE ON SYS.SOME_PACKAGE.
			rs_tab_privs = executeQuery(stmt, "SELECT privilege, owner, table_name FROM user_tab_privs WHERE owner IN ('SYS','CTXSYS')");
	    	while (rs_tab_privs.next()) {
	    		retval.add(rs_tab_privs.getString("privilege")+" ON "+rs_tab_privs.getString("owner")+"."+rs_tab_privs.getString("table_name"));
			}
		}
		finally {
			if (rs_tab_privs != null) {
				rs_tab_privs.close();
			}
		}
		return retval;
	}
	
	private List<String> addSysPrivileges(Statement stmt) throws SQLException {
		List<String> retval = new ArrayList<String>();
		ResultSet rs_sys_privs = null;
		try {
			// Each row yields the bare privilege name.
			rs_sys_privs = executeQuery(stmt, "SELECT privilege FROM user_sys_privs ");
	    	while (rs_sys_privs.next()) {
	    		retval.add(rs_sys_privs.getString("privilege"));
			}
		}
		finally {
			if (rs_sys_privs != null) {
				rs_sys_privs.close();
			}
		}
		return retval;
	}
	
	/**
	 * All three privilege helpers run their SQL through this method, so overriding it changes how
	 * every privilege query is executed.
	 */
	protected ResultSet executeQuery(Statement stmt, String query) throws SQLException {
		return stmt.executeQuery(query);
	}
}
