/*
 * Checks a database dependency at two levels: verify only confirms that a resource ID is set,
 * while verifySchemas opens a connection to the dependency's database resource and builds a
 * SchemaVerification over the module's "<moduleName>-db" directory under rootDir. The resource
 * comes from getResource and must be a DatabaseResource, or the cast fails.
 */
package com.selneren.installer.envdependency;

import com.selneren.common.db.SchemaVerification;
import com.selneren.common.db.resource.DbResource;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.StringUtils;
import com.selneren.installer.InstallerException;
import com.selneren.installer.resource.DatabaseResource;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import org.jdom.Element;

/**
 * This class is responsible for executing verification of database objects
 *
 */
public class DBVerificationDependency extends AbstractDependency {

    private static final Log log = Logging.getLog(DBVerificationDependency.class);
    public static final String CLASS_NAME = "DBVerificationDependency";

    /**
     * Creates the dependency; the XML element is not used.
     */
    public DBVerificationDependency(Element e) {
    }

    /**
     * Checks that this dependency has a resource ID.
     */
    public boolean verify() throws InstallerException {

        // isNullOrEmpty treats both null and an empty ID as missing; no database connection is
        // made by this check.
        if (StringUtils.isNullOrEmpty(getResourceId())) {
            log.warn("This database verification dependency does not have a valid resource ID.");
            return false;
        }
        return true;
    }

    /**
     * Verifies that database objects are consistent with the information packaged with the
     * product installer.
     */
    protected boolean verifySchemas(String rootDir, String moduleName) throws InstallerException {
        SchemaVerification sv = null;
        Connection conn = null;

        try {
            // connect to the database resource
            DatabaseResource dbr = (DatabaseResource) getResource();
            // Both the name and the properties are needed to build the DbResource; if either is
            // null, the message reports the name and the property count, or "null".
            if (dbr.getName() != null && dbr.getDatabaseProperties() != null) {
                conn = DbResource.createDbResource(dbr.getName(), dbr.getDatabaseProperties()).createConnection();
            } else {
                throw new InstallerException("DatabaseResource is invalid: name = " + dbr.getName() + " DB properties size = "
                        + (dbr.getDatabaseProperties() == null ? "null" : String.valueOf(dbr.getDatabaseProperties().size())));
            }
            // For example, rootDir "/opt/inst" and moduleName "core" give the directory
            // /opt/inst/core-db on Unix.
            sv = new SchemaVerification(new File(rootDir + File.separator + moduleName + "-db"), moduleName, conn);
        } catch (Exception e) {
            // Any failure in this block, including the InstallerException above or a failed cast,
            // is rewrapped with only its message.
            throw new InstallerException("Exception thrown when trying to close out connection: " + e.getMessage());
        } finally {
            // conn stays null when the resource check fails, so there is nothing to close then.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    throw new InstallerException("Exception thrown while trying to close out connection to database." + ex.getMessage());
                }
            }
        }
        return sv.verifySchemas();
    }
}
