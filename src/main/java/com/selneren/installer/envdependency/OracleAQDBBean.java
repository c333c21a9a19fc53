/*
 * Checks that Oracle Advanced Queuing is usable in a database by looking up its two packages in
 * the data dictionary. OracleAQInfo runs the lookups once, when it is constructed from a
 * DatabaseResource, and keeps the result. OracleAQDBBean's verify then only reads that stored
 * flag, so a failed query surfaces as an InstallerException from the constructor, not from verify.
 */
package com.selneren.installer.envdependency;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.resource.DatabaseResource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;

public class OracleAQDBBean implements DependencyCheck {

    private static Log log = Logging.getLog(OracleAQDBBean.class);

    private static final String DBMS_AQ_PACKAGE = "DBMS_AQ";

    private static final String DBMS_AQADM_PACKAGE = "DBMS_AQADM";

    protected static final String DB_RES_MISSING_ERROR = "Database Resource Required";

    protected static final String AQ_CHECK_INFO = "(exists [{0}])";

    @Override
    public String checkInfo() {
        return "Oracle AQ Verification";
    }

    @Override
    public boolean verify(DependencyInfo info) throws InstallerException {
        // The info must be an OracleAQInfo; any other DependencyInfo fails with a
        // ClassCastException.
        return ((OracleAQInfo) info).isInstalled();
    }

    static public class OracleAQInfo implements DependencyInfo {
        private boolean exists;

        public OracleAQInfo(DatabaseResource dbResource) throws InstallerException {
            exists = verifyAQDBOjects(dbResource);
        }

        public boolean isInstalled() {
            return exists;
        }

        @Override
        public String checkInfo() {
            // Gives, for example, "(exists [true])".
            return MessageFormat.format(AQ_CHECK_INFO,
                    new Object[]{Boolean.valueOf(isInstalled())});
        }

        /**
         * Verify if Oracle AQ  exist
         *
         * @param dbResource - the reference to the connection resource object
         * @return - true if both Oracle AQ packages were found
         */

        private boolean verifyAQDBOjects(DatabaseResource dbResource) throws InstallerException {
            // The && short-circuits, so DBMS_AQADM is not queried when DBMS_AQ is absent; each
            // lookup opens its own connection.
            return (verifyDbPackage(DBMS_AQ_PACKAGE, dbResource)
                    && verifyDbPackage(DBMS_AQADM_PACKAGE, dbResource));
        }


        private boolean verifyDbPackage(String packageName, DatabaseResource dbResource)
                throws InstallerException {
            Connection con = null;
            ResultSet rs = null;
            PreparedStatement stmt = null;

            // A null resource is rejected with DB_RES_MISSING_ERROR before any connection is
            // attempted.
            if (dbResource != null) {

                try {
                    con = dbResource.createConnection();

                    // Only a SYS-owned package whose status is VALID counts, so an invalid DBMS_AQ
                    // reads as not installed.
                    stmt = con.prepareStatement("SELECT object_name FROM all_objects WHERE object_name = ? AND owner = 'SYS' AND object_type = 'PACKAGE' AND status = 'VALID'");
                    stmt.setString(1, packageName);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        return true;
                    }

                } catch (SQLException se) {
                    throw new InstallerException("Error while querying the database for Oracle AQ Objects.", se);
                } finally {
                    // Runs on the early return of true, on the normal fall-through and on the
                    // rethrow, so the result set, statement and connection are handed to
                    // closeConnection in every case.
                    DatabaseResource.closeConnection(rs, stmt, con);
                }
                return false;

            } else {
                throw new InstallerException(DB_RES_MISSING_ERROR);
            }
        }

    }

}
