/*
 * Reads the applications release from a database and publishes it as three Ant project properties.
 * The host, sid, dbType and port attributes are stored under keys prefixed by resourceId, merged
 * with the project properties and handed to DbResource to open a connection. An anonymous PL/SQL
 * block then returns two strings through out parameters, and execute derives a third from them
 * before setting Apps.major.version, Apps.inter.version and Apps.minor.version. Any failure
 * becomes a BuildException, and the statement and connection are closed in a finally block.
 */
package com.selneren.installer.ant;

import com.selneren.common.db.resource.DbResource;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class DetermineAppsVersion extends Task {

	private static final Log log = Logging.getLog(DetermineAppsVersion.class);

	private String resourceId; // id of the datasource
	private String host; // host where the database resides for above id
	private String port; // port number used by the database
	private String sid; // database SID
	private String dbType; // database type
	/**
	 * Receives the attribute-derived connection keys first and the project properties second;
	 * being an instance field, it keeps its entries if the same task instance runs again.
	 */
	private Map properties = new Hashtable(); // Properties of the Ant project
												// and this task's attributes.

	private static final String HOST_PROP = "host";
	private static final String PORT_PROP = "port";
	private static final String DB_TYPE_PROP = "dbType";
	private static final String SID_PROP = "sid";

	/**
	 * Both out parameters come from RELEASE_NAME in fnd_product_groups, lowercased with dots
	 * turned into dashes, and the first keeps only the text before the second dot: for "12.1.3"
	 * instr finds the second dot at 5, substr takes 4 characters, so the first ? is "12-1" and the
	 * second is "12-1-3".
	 */
	private static final String plsql =

	"declare apps_major_version varchar2(20); apps_lower_version varchar2(20);  begin    begin      " +
			   "select substr(replace(lower(RELEASE_NAME), '.', '-'), 1, instr(RELEASE_NAME, '.', 1, 2) - 1)      " +
			   "into apps_major_version from fnd_product_groups;   end; ? := apps_major_version;    begin      " +
			   "select lower(replace(RELEASE_NAME, '.', '-') )      " +
			   "into apps_lower_version from fnd_product_groups;    end; ? := apps_lower_version; end;";

	public void execute() throws BuildException {
		verifyAttributes();
		log.debug("Attribute resourceId: " + resourceId);

		// get and verify all the properties have been supplied to this ant
		// task.
		Project p = getProject();
		// putAll runs after verifyAttributes has added the prefixed keys, so a project property
		// with the same key replaces the attribute value.
		properties.putAll(p.getProperties());
		verifyProperties();

		Connection c = null;
		CallableStatement cs = null;
		String majorVersion = null;
		String minorVersion = null;
		String interVersion = null;
		try {
			DbResource resource = getDbResource();
			c = resource.createConnection();

			cs = c.prepareCall(DetermineAppsVersion.plsql);

			// Out parameters are numbered by the order of the ? markers in the block: 1 is the
			// major version, 2 the full release.
			cs.registerOutParameter(1, Types.VARCHAR);
			cs.registerOutParameter(2, Types.VARCHAR);

			log.debug("Determine the apps version with the PLSQL:\n" + DetermineAppsVersion.plsql);
			cs.execute();
			majorVersion = cs.getString(1);
			log.info("The Apps major version is : " + majorVersion);
			minorVersion = cs.getString(2);
			log.info("The Apps minor version is : " + minorVersion);
			StringTokenizer token = new StringTokenizer(minorVersion, "-");
			// Four dash-separated parts mean one extra level, which is dropped: "11-5-10-2" gives
			// "11-5-10", while "12-1-3" has three parts and is used unchanged.
			if (token.countTokens() == 4) {
				interVersion = minorVersion.substring(0, minorVersion.lastIndexOf("-"));
			} else {
				interVersion = minorVersion;
			}
			log.info("The Apps intermediate version is : " + interVersion);
			// Properties are set only after both reads and the derivation succeed, so an earlier
			// failure leaves none of them set.
			p.setProperty("Apps.major.version",majorVersion);
			p.setProperty("Apps.inter.version",interVersion);
			p.setProperty("Apps.minor.version",minorVersion);

		} catch (Exception e) {
			log.error("Exception thrown while determining the Apps verison " + e);
			throw new BuildException("Exception thrown while determining the Apps verison", e);
		} finally {
			try {
				if (cs != null) {
					cs.close();
				}

				if (c != null) {
					c.close();
				}
			} catch (SQLException e) {
				log.error("Exception thrown when closing the database connection: " + e.getMessage());
			}
		}

	}

	/**
	 * Returns a {@link com.selneren.common.db.resource.DbResource} for this
	 * task.
	 *
	 * @return
	 */
	protected DbResource getDbResource() {
		// Being protected, this can be overridden to supply another resource; it receives the
		// merged map holding the prefixed host, sid, dbType and port entries.
		return DbResource.createDbResource(resourceId, properties);
	}

	private void verifyProperties() {
		if ((this.properties == null) || (this.properties.size() <= 0)) {
			throw new BuildException("Properties are null or empty.");
		}
	}

	/**
	 * Verifyies that attributes have been provided to this ant task to operate.
	 *
	 */
	private void verifyAttributes() {
		if (resourceId == null) {
			throw new BuildException("Attribute [resourceId] is required.");
		}
		if (host == null) {
			throw new BuildException("Attribute [host] is required.");
		}
		if (sid == null) {
			throw new BuildException("Attribute [sid] is required.");
		}
		if (dbType == null) {
			throw new BuildException("Attribute [dbType] is required.");
		}
		if (port == null) {
			throw new BuildException("Attribute [port] is required.");
		}

		// Keys take the form resourceId plus "." plus the property name, so a resourceId of
		// "appsdb" gives "appsdb.port"; these puts run only once all five attributes are known to
		// be non-null.
		properties.put(resourceId + "." + DetermineAppsVersion.HOST_PROP, host);
		properties.put(resourceId + "." + DetermineAppsVersion.SID_PROP, sid);
		properties.put(resourceId + "." + DetermineAppsVersion.DB_TYPE_PROP, dbType);
		properties.put(resourceId + "." + DetermineAppsVersion.PORT_PROP, port);
	}

	/**
	 * Sets the resourceId used to identify this task in the system resources
	 * descriptor file.
	 *
	 * @param resourceId
	 */
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public void setPort(String port) {
		this.port = port;
	}

	// GETTERS

	/**
	 * Gets the resourceId used to identify this task in the system resources
	 * descriptor file.
	 *
	 * @return
	 */
	public String getResourceId() {
		return this.resourceId;
	}

	public String getHost() {
		return this.host;
	}

	public String getPort() {
		return this.port;
	}

	public String getSid() {
		return this.sid;
	}

	public String getDbType() {
		return this.dbType;
	}

}
