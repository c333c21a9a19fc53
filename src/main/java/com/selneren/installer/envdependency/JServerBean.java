package com.selneren.installer.envdependency;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.resource.DatabaseResource;
import com.selneren.installer.resource.OracleDatabaseConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Defines the JServer version */
public class JServerBean implements DependencyCheck {

    private static final Log log = Logging.getLog (JServerBean.class);
    
    private String majorVersion; // Cannot be null
    private String minorVersion;
    private String patchLevel;
    
    /**
     * majorVersion is mandatory and is rejected here before the setter, which accepts null.
     */
    public JServerBean (String majorVer) throws InstallerException {
        if (majorVer == null) {
            throw new InstallerException ("Required attribute 'majorVersion' is null.");
        }
        setMajorVersion (majorVer);
    }
    
    @Override
    public boolean verify (DependencyInfo dbInfo) throws InstallerException {
        // info must be a JServerInfo. Each non-null attribute is a regular expression that must
        // match the whole detected value. Unlike JDKBean, the detected value is not checked for
        // null first. A failed match short-circuits the rest.
        JServerInfo jsInfo = (JServerInfo) dbInfo;
        boolean retval = true;
        
        // Match each configured version pattern
        if (majorVersion != null) retval = retval && jsInfo.getMajorVersion ().matches (majorVersion);
        if (minorVersion != null) retval = retval && jsInfo.getMinorVersion ().matches (minorVersion);
        if (patchLevel != null) retval = retval && jsInfo.getPatchLevel ().matches (patchLevel);
        
        return retval;
    }
    
    /**
     * @return Returns the majorVersion.
     */
    public String getMajorVersion () {
        return majorVersion;
    }
    /**
     * @param version The majorVersion to set.
     */
    public void setMajorVersion (String version) {
        majorVersion = version;
    }
    /**
     * @return Returns the minorVersion.
     */
    public String getMinorVersion () {
        return minorVersion;
    }
    /**
     * @param version The minorVersion to set.
     */
    public void setMinorVersion (String version) {
        minorVersion = version;
    }
    /**
     * @return Returns the patchLevel.
     */
    public String getPatchLevel () {
        return patchLevel;
    }
    /**
     * @param patchLevel The patchLevel to set.
     */
    public void setPatchLevel (String patchLevel) {
        this.patchLevel = patchLevel;
    }
    
    @Override
    public String checkInfo () {
        return new StringBuilder ()
            .append ("(majorVersion [")
            .append (getMajorVersion ())
            .append ("] : minorVersion [")
            .append (getMinorVersion ())
            .append ("] : patchLevel [")
            .append (getPatchLevel ())
            .append ("])")
            .toString ();
    }
    
    /**
     * Combines a count of DBMS_JAVA objects with the database version obtained through
     * DBBean.DbInfo.
     */
    public static class JServerInfo implements DependencyInfo {
        
        /** Version information of the database */
        private DBBean.DbInfo dbInfo;
        private int jserveObjectCount;
        
        /** SQL query to get the Jserve objects */
        private static final String JSERVER_QUERY = "SELECT count(*) FROM all_objects WHERE object_name = 'DBMS_JAVA'";

        /**
         * The object count is looked up first; a SQL failure there is wrapped with its cause, and
         * the version lookup is not attempted.
         */
        public JServerInfo (OracleDatabaseConnection resource) throws InstallerException {
            try {
                jserveObjectCount = lookupJserveObjects (resource);
            } catch (SQLException sqle) {
                throw new InstallerException ("Exception thrown looking up JServe objects.", sqle);
            }
            dbInfo = getVersionInfo (resource);
        }
        
        public boolean isInstalled () {
            // Installed means at least one object named DBMS_JAVA is visible in all_objects, which
            // lists only objects the connecting user can access.
            return jserveObjectCount > 0;
        }
        
        /**
         * The version getters delegate to the database version info, so JServer is judged by the
         * database release.
         */
        public String getMajorVersion () {
            return dbInfo.getMajorVersion ();
        }
        
        public String getMinorVersion () {
            return dbInfo.getMinorVersion ();
        }
        
        public String getPatchLevel () {
            return dbInfo.getPatchLevel ();    
        }
        
        @Override
        public String checkInfo () {
            return "majorVersion [" + getMajorVersion () + "] : minorVersion [" +
                getMinorVersion () + "] : patchLevel [" + getPatchLevel () + "]";
        }

        /**
         * Query the database metadata for the existance of the JServer objects.
         * <p>
         * The following can be inspected to find what JServer objects
         * are in a given instance.<br />
         * <code>select count (*) from all_objects where object_name = 'DBMS_JAVA';</code>
         * </p>
         *
         * @param resource The connection resource from which to make a comparison
         * @return The number of JServer objects found
         * @throws SQLException If the database cannot be queried.
         */
        protected int lookupJserveObjects (OracleDatabaseConnection resource)  throws SQLException {
            // A query that returns no row leaves the count at 0, which reads as not installed.
            int retval = 0;

            Connection conn = null;
            PreparedStatement statement = null;
            try {
                // Each call opens its own connection, and the finally block closes it.
                conn = resource.createConnection ();
                statement = conn.prepareStatement (JSERVER_QUERY);
                ResultSet results = statement.executeQuery ();
                if (results.next ()) {
                    retval = results.getInt (1);
                }
            } catch (SQLException sqle) {
                // Only the message of the original exception is carried over, not its cause or SQL
                // state.
                throw new SQLException ("Unable to get the database version." + sqle.getMessage ());

            } finally {
                try {
                    if (conn != null) {
                        conn.close ();
                    }
                } catch (SQLException sqle) {
                    // A close failure is logged and swallowed, so the count already read is still
                    // returned.
                    log.error ("Unable to cleanup connection from getting version information.");
                }
            }

            return retval;
        }
        
        /**
         * Looks up the version information of the database.
         */
        protected DBBean.DbInfo getVersionInfo (DatabaseResource resource) throws InstallerException {
            // Hook for subclasses to supply version info without a live database lookup.
            return new DBBean.DbInfo (resource);
        }

        
    }

}
