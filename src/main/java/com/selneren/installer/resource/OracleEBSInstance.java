/*
 * Describes an installer question with two components, a schema user and a password, and checks
 * them by opening a live database connection. The constructors register the component metadata
 * with Resource, and the accessors then read and write values by component name through that
 * metadata map. validate needs the dependent-resource map to be filled beforehand with exactly one
 * OracleDatabaseConnection. That connection's host, port and sid are paired with this resource's
 * own user and password for a trial connection, which is closed at once.
 */
package com.selneren.installer.resource;

import com.selneren.common.db.SchemaException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.UserVisibleException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OracleEBSInstance extends Resource {
	private static final Log log = Logging.getLog(OracleEBSInstance.class);
	
	public static final String TYPE = "OracleEBSInstance";
	/**
	 * Parallel arrays: index i of every COMPONENT_ array describes the same component, so all must
	 * keep the same length and order. Index 0 is the user and index 1 is the password, as the
	 * accessors below assume.
	 */
	private final String COMPONENT_NAMES [] = {"user", "password" };
    private final String COMPONENT_TYPES []={"text", "password"};
    private final String COMPONENT_DISPLAYS []={"Oracle APPS Schema User","Oracle APPS Schema Password"};
    private final String COMPONENT_VALIDATOR_CLASS_NAMES[]= { "", "" };
    private final String COMPONENT_VALIDATOR_ARGUMENTS []={ "", "" };
	private final String   COMPONENT_DEFAULT_VALUES[]= { "", "" };
	private final String   COMPONENT_COMMENTS[] ={ "", "" };
	private final List     COMPONENT_OPTIONS [] ={ null,null };	
    
	
    /**
     * Instance field initializers run before this body, so the arrays are already populated when
     * they are handed to setComponents. Every component starts required and visible, with its
     * value set to the empty default.
     */
    public OracleEBSInstance() {
    	super.setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS,
    			COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
    			COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS);
        super.setType( TYPE );
        super.setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
    }
    
    public OracleEBSInstance(String name) {
    	super.setName(name);
    	super.setComponents(COMPONENT_NAMES, COMPONENT_TYPES, COMPONENT_DISPLAYS,
    			COMPONENT_VALIDATOR_CLASS_NAMES, COMPONENT_VALIDATOR_ARGUMENTS,
    			COMPONENT_DEFAULT_VALUES, COMPONENT_COMMENTS, COMPONENT_OPTIONS);
        super.setType( TYPE );
        super.setSequenceNumber(ResourceSequenceHandler.getSequence(TYPE));
    }
    
	public String getPassword(){
		// Looks the value up by name in the metadata map built in the constructor. A subclass that
		// re-registers components must keep a component named "password", or this lookup fails
		// with a NullPointerException.
		return getCompValue( COMPONENT_NAMES[1] );
	}
	
	public void setPassword(String password){
		setCompValue(COMPONENT_NAMES[1], password);
	}

	public String getUser(){
		return getCompValue( COMPONENT_NAMES[0] );
	}
	
	public void setUser(String user){
		setCompValue(COMPONENT_NAMES[0], user);
	}

	
	/**
	 * Returns true only after a connection with these credentials has opened. Every failure inside
	 * surfaces as a UserVisibleException built from the InstallerException's message.
	 */
	public boolean validate() throws InstallerException {
		Map <String , Resource> dependentResources = getDependentResources();
		try {
			// Requiring a size of exactly 1 also makes the single iter.next() below safe. Zero or
			// several dependencies are rejected.
			if (dependentResources.size() != 1) {
				throw new InstallerException("OracleEBSInstance resource should have a dependency on MarkView database connection resource. Found "
						+ dependentResources.size() + " dependent resources");
			}
			Collection<Resource> resources = dependentResources.values();
			Iterator<Resource> iter = resources.iterator();
			Resource resource = iter.next();
					
			if (!OracleDatabaseConnection.class.isInstance(resource)) {
				log.error("The dependent resource for OracleEBSInstance is not an instance of OracleDatabaseConnection ");
				throw new InstallerException("The dependent resource for OracleEBSInstance is not an instance of OracleDatabaseConnection ");
			}
			
			// Test the APPS schema credentials against the host/port/sid of the dependent connection
			OracleDatabaseConnection dbConnResource = (OracleDatabaseConnection)resource;
			// A separate connection object is built so the dependency's own user and password stay
			// untouched. Only its host, port and sid are borrowed.
			OracleDatabaseConnection oracleEBSConnection = new OracleDatabaseConnection();
			oracleEBSConnection.setName(getName());
			oracleEBSConnection.setHost(dbConnResource.getHost());
			oracleEBSConnection.setPort(dbConnResource.getPort());
			oracleEBSConnection.setSid(dbConnResource.getSid());
			oracleEBSConnection.setUser(getUser());
			oracleEBSConnection.setPassword(getPassword());

			Connection conn = null;
			try {
				// Opening the connection is the whole test: nothing is queried, and the finally
				// block closes the connection whether or not it opened.
				conn = oracleEBSConnection.createConnection();
			} catch (SchemaException se) {
					// A SchemaException is reported as bad credentials and is not logged here; the
					// outer catch logs it.
					throw new InstallerException("Could not create a DB connection. Invalid username/password. \n Correct the values of Schema username and Schema password fields " + se.getMessage(), se);
			}
			catch (Exception e) {
				// Any other failure is logged here, then logged again by the outer catch after
				// rewrapping.
				log.error("Exception while creation a db connection ", e);
				throw new InstallerException("Exception while creation a db connection " +e.getMessage(), e);

			} finally {
				try {
					if (conn != null)
						conn.close();
				} catch (SQLException e) {
					// A close failure is only logged, so a connection that did open still counts
					// as valid.
					log.error("Error while closing DB connection. ", e);
				}
			}
		} catch (InstallerException e) {
			// Every InstallerException from the checks above, including the wrapped connection
			// failures, lands here. It is rethrown as a UserVisibleException carrying a fixed
			// headline plus the detailed message.
			String s = "Error thrown while validating Oracle Database Information" ;
			log.error(s , e);
			throw new UserVisibleException(s , e.getMessage() , e);
		}
		return true;
	}	
}
