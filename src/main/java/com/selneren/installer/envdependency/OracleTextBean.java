package com.selneren.installer.envdependency;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.resource.DatabaseResource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <b>Title:</b>        OracleTextBean<p>
 * <b>Description:</b>  Verifies that Oracle Text is installed.  Currently only checks
 * if CTXSYS exists.
 */
public class OracleTextBean
implements DependencyCheck
{

    private static final Log log = Logging.getLog(OracleTextBean.class);

    /**
     * verify() - checks whether the given Oracle Text information reports
     * Oracle Text as installed.
     * <p>
     * <p><b>Usage:</b>
     * <blockquote><pre>
     * DependencyCheck check = new OracleTextBean();
     * <br>DependencyInfo info = getDependencyInfo();
     * <br>check.verify(info);
     * </pre></blockquote>
     * @param info The DependencyInfo-based object
     * @throws InstallerException
     *      Unused
     * @return boolean
     *      The results of the checking of the Oracle text tool information.
     */

    public boolean verify(DependencyInfo info)
    throws InstallerException
    {
        // The cast requires OracleTextInfo. Only presence is checked; the version and patch level
        // it holds are never compared.
        OracleTextInfo textInfo = (OracleTextInfo)info;
        return textInfo.isInstalled();
    }

    public String checkInfo() {
        return "Oracle Text verification requires no parameters.";
    }

    /**
     * <b>Title:</b>        OracleTextInfo<p>
     * <b>Description:</b>  Describes the Oracle environment
     */
    public static class OracleTextInfo
    implements DependencyInfo
    {

        /**
         * This is the name of the prepackaged user that is supposed to have all of the
         * Oracle Text objects in their possession.
         */
        private static final String TEXT_USER = "CTXSYS";

        /**
         * This query returns the Oracle Text user from the Oracle installation.  There should only be
         * one user.
         */
        protected static final String TEXT_OBJECTS =
            "SELECT username FROM all_users WHERE username = 'CTXSYS'";

        /**
         * This is the actual user that the database information returned when
         * running the <code>TEXT_OBJECTS</code> database query.
         */
        private String actualTextUser;

        /**
         * This Bean represents the infobase for the DB version information.
         */
        private DBBean.DbInfo dbInfo;

        /**
         * Constructor - Database resource required to query the database.
         * @param resource - the Database Resource from which the database
         * <br>info is being queried.
         * @throws InstallerException
         *     Thrown by method <code>getDbVersion</code> - this is to catch
         * <br>any errors thrown while creating the <code>DbInfo</code> object.
         */
        public OracleTextInfo(DatabaseResource resource)
        throws InstallerException
        {
            // The text user is looked up first. A query failure there yields null rather than an
            // exception, while a failure in getDbVersion still aborts construction.
            this.actualTextUser = lookupTextUser(resource);
            this.dbInfo = getDbVersion(resource);
        }

        /**
         * isInstalled() - checks to see if Oracle Text is installed based on whether
         * or not the CTXSYS user is related with Oracle Text.
         * @return <code>boolean</code> - true if the CTXSYS user exists as the text user.
         */
        public boolean isInstalled() {
            // equalsIgnoreCase makes a null actual user read as not installed instead of throwing.
            return TEXT_USER.equalsIgnoreCase(actualTextUser);
        }

        /**
         * This method returns the 'major' part of the database version number.
         * @return String - This is the major version number of the Oracle
         * Text-enabled instance.
         */
        public String getVersion() {
            return this.dbInfo.getMajorVersion();
        }

        /**
         * This method return the 'patch_level' part of the database version number.
         * @return String - This returns the patch level portion of the version
         * number.
         */
        public String getPatchLevel(){
            return this.dbInfo.getPatchLevel();
        }

        public String checkInfo() {
            return "(exists [" + isInstalled() + "] : version [" + getVersion()
                    + "] : patch [" + getPatchLevel() + "])";
        }

        /**
         * lookupTextUser - this method is called to obtain the full name of the
         * Oracle Text-specific user that is supposed to have all of the objects
         * related to Oracle Text.
         * @param resource - the JDBC configuration information.
         * @return String - this is the name of the user related to Oracle Text.
         */
        protected String lookupTextUser(DatabaseResource resource)
        {
            String retval = null;

            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet rs = null;

            try {
                conn = resource.createConnection();
                ps = conn.prepareStatement(TEXT_OBJECTS);
                rs = ps.executeQuery();
                // Only the first row is read; the WHERE clause allows at most the one CTXSYS name.
                if (rs.next())
                {
                    retval = rs.getString(1);
                }
            } catch (SQLException ex) {
                // The SQLException is logged and swallowed, so a failed lookup is reported as
                // "Oracle Text not installed".
                log.error("An error was thrown while checking for the Oracle Text user.", ex);
            } finally {
                // Result set, statement and connection are closed in reverse order of opening. One
                // failed close skips the closes after it.
                try {
                    if (rs != null)
                    {
                        rs.close();
                    }
                    if (ps != null)
                    {
                        ps.close();
                    }
                    if (conn != null)
                    {
                        conn.close();
                    }
                } catch (SQLException ex) {
                    log.error("Could not close out connection.", ex);
                }
            }

            return retval;
        }

        /**
         * getDbVersion - this method is called to getthe database major and minor
         * version number and patch level.
         * @param resource - The JDBC configuration basis for the database instance.
         * @return DbInfo - the database version object.
         * @throws InstallerException
         *     Thrown when there is a problem creating the DbInfo object.
         */
        protected DBBean.DbInfo getDbVersion(DatabaseResource resource)
        throws InstallerException {
            return new DBBean.DbInfo(resource);
        }
    }
}
