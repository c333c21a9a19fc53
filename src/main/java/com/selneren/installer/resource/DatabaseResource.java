package com.selneren.installer.resource;

import com.selneren.common.db.resource.DbResource;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

/**
 * A database schema entered in the interview. The connection is made through the
 * common {@link DbResource} built from the resource's database properties.
 */
public abstract class DatabaseResource extends Resource {

	private static final Log log = Logging.getLog(DatabaseResource.class);

	/**
	 * @return the properties <code>&lt;name&gt;.dbType/host/port/user/password/sid</code> of this schema.
	 */
	public abstract Map<String, String> getDatabaseProperties();

	/**
	 * @return the system, table and Java privileges granted to the schema.
	 * @throws SQLException if the privileges cannot be queried.
	 */
	public abstract List<String> queryPrivileges() throws SQLException;

	/**
	 * @return the database version, as x.y.z...
	 * @throws InstallerException if the version cannot be read.
	 */
	public abstract String getDatabaseVersion() throws InstallerException;

	/**
	 * @param resource the common database resource to compare with.
	 * @return true if both designate the same schema.
	 */
	public abstract boolean equals(DbResource resource);

	/**
	 * Opens a connection to the schema.
	 *
	 * @return the connection.
	 * @throws com.selneren.common.db.SchemaException if the connection cannot be made.
	 */
	public Connection createConnection() {
		return DbResource.createDbResource(getName(), getDatabaseProperties()).createConnection();
	}

	/**
	 * @return the major version (i.e. 19 from "19.3.0.0.0").
	 * @throws InstallerException if the version cannot be read or has no dot.
	 */
	public String getMajorVersion() throws InstallerException {
		String version = getDatabaseVersion();
		int index = version.indexOf(".");
		if (index > 0) {
			return version.substring(0, index);
		}
		throw new InstallerException("The database version [" + version + "] does not have the right format. At least one dot is expected.");
	}

	/**
	 * @return the minor version (i.e. 3 from "19.3.0.0.0"), or null when there is none.
	 * @throws InstallerException if the version cannot be read or has no dot.
	 */
	public String getMinorVersion() throws InstallerException {
		String version = getDatabaseVersion();
		int index = version.indexOf(".");
		if (index > 0) {
			String substr = version.substring(index + 1);
			index = substr.indexOf(".");
			return index > 0 ? substr.substring(0, index) : null;
		}
		throw new InstallerException("The database version [" + version + "] does not have the right format. At least one dot is expected.");
	}

	/**
	 * @return the patch level (i.e. 0.0.0 from "19.3.0.0.0"), or null when there is none.
	 * @throws InstallerException if the version cannot be read or has no dot.
	 */
	public String getPatch() throws InstallerException {
		String version = getDatabaseVersion();
		if (version.indexOf(".") > 0) {
			String[] tokens = version.split("\\.");
			String patch = null;
			if (tokens.length > 2) {
				patch = tokens[2];
				for (int i = 3; i < tokens.length; i++) {
					patch = patch.concat(".").concat(tokens[i]);
				}
			}
			return patch;
		}
		throw new InstallerException("The database version [" + version + "] does not have the right format. At least one dot is expected.");
	}

	/**
	 * Closes the result set, the statement and the connection, logging the failures.
	 */
	public static void closeConnection(ResultSet rs, Statement stmt, Connection con) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException se) {
			log.error("Failed to correctly close result set. " + se.getMessage());
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException se) {
			log.error("Failed to correctly close statement to database. " + se.getMessage());
		}
		try {
			if (con != null) {
				con.close();
			}
		} catch (SQLException se) {
			log.error("Failed to correctly close connection to database. " + se.getMessage());
		}
	}
}
