package com.selneren.installer.envdependency;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.resource.DatabaseResource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This <code>Dependency</code> retrieves the database object and
 * verifies if the logged in user is privileges.
 *
 */
public class DBPrivilegeBean implements DependencyCheck {

    private String privilege;
    private static final Log log = Logging.getLog(DBPrivilegeBean.class);

    /**
     * Creates a check for the given privilege.
     */
    public DBPrivilegeBean(String privilege) throws InstallerException {

        // Rejecting null here means every bean built by the constructor holds a privilege to
        // match. setPrivilege does not repeat this check.
        if (privilege == null) {
            throw new InstallerException("Required attribute 'privilege' is null.");
        }
        this.setPrivilege(privilege);
    }

    /**
     * Checks the privilege against the ones queried from the database.
     *
     * @return true if the privileges match.
     */
    public boolean verify(DependencyInfo info) {
        boolean retval;

        // info must be a DBPrivilegeInfo; any other DependencyInfo throws ClassCastException.
        DBPrivilegeInfo dbprivilegeInfo = (DBPrivilegeInfo) info;

        // List.contains compares with equals, so the match is exact and case-sensitive: "CONNECT"
        // does not match "connect".
        if ((dbprivilegeInfo.privileges).contains(privilege)) {
            retval = true;
        } else {
            retval = false;
        }

        return retval;
    }

    /**
     * Getter for database privileges.
     *
     * @return Privilege to verify.
     */
    public String getPrivilege() {
        return privilege;
    }

    /**
     * Setter for database privileges.
     */
    public void setPrivilege(String privilege) {
        this.privilege = privilege;
    }

    /**
     * To Return Database Privilege Name that failed.
     */
    public String checkInfo() {
        // Reports the required privilege, not the user's, so a failure message names what was
        // missing.
        return getPrivilege();
    }

    /**
     *  To Hold Database Privileges
     */
    static class DBPrivilegeInfo implements DependencyInfo {

        /**
         * This empty list is replaced by whatever queryPrivileges returns once the constructor
         * runs.
         */
        private List privileges = new ArrayList();

        /**
         * Constructor to Retrieve Privileges of current user
         *
         * @param resource the resource to check privileges for.
         */
        public DBPrivilegeInfo(DatabaseResource resource) throws InstallerException {
            // The database is queried at construction, so the object holds the privileges as of
            // that moment.
            getPrivilegeList(resource);
        }

        public String checkInfo() {
            // The list's own toString adds brackets, e.g. "(Current user privileges : [[CONNECT,
            // RESOURCE]])".
            return "(Current user privileges : [" + privileges + "])";
        }

        /**
         * Retrieve Database Privileges For Current User.
         *
         * @param resource the resource to check privileges for.
         */
        protected void getPrivilegeList(DatabaseResource resource) throws InstallerException {

            if (resource == null) {
                // A null resource fails with an InstallerException rather than a
                // NullPointerException on the query.
                throw new InstallerException("Database Resource Expected");
            }
            try {
                privileges = resource.queryPrivileges();
            } catch (SQLException se) {
                // The SQL message is kept and the SQLException is chained as the cause.
                throw new InstallerException(se.getMessage(), se);
            }
        }

        /**
         * Protected Method for UnitTest to help set test privileges.
         */
        protected void addPrivilege(String privilege) {
            // Adds to the current list, which after the query is the list returned by the
            // resource.
            privileges.add(privilege);
        }
    }//End Inner Class  DBPrivilegeInfo
} // End OuterClass DBPrivilegeBean
