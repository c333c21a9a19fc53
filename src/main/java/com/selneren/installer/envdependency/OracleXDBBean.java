package com.selneren.installer.envdependency;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.resource.DatabaseResource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <b>Title:</b>        OracleXDBBean
 * <p>
 * <b>Description:</b>  This bean verifies if any oracle XDB tool exists in the system.
 * This bean will take in an environment depencency node for an
 * OracleXDB installation and perform a verification for that service.
 */
public class OracleXDBBean implements DependencyCheck {

    private static final Log log = Logging.getLog(OracleXDBBean.class);
    
    /**
     *  verify -- this method is called to make sure that the DependencyInfo parameter
     *  data contains the attributes and values required by this bean to perform
     *  its check. It also performs the check based on those values.
     */
    public boolean verify(DependencyInfo info) throws InstallerException {
        // The cast requires XdbInfo. Only presence is checked, not the database version it holds.
        XdbInfo oraclexdbInfo = (XdbInfo) info;
        return oraclexdbInfo.isInstalled();
    }

    public String checkInfo() {
        return "Oracle XDB Verification";
    }

    public static class XdbInfo implements DependencyInfo {

        private boolean exists;
        private DBBean.DbInfo dbInfo;

        public XdbInfo(DatabaseResource resource) throws InstallerException {
            // The XDB check runs before the version lookup, so a null resource fails here before
            // DbInfo is built.
            checkXDBObjects(resource);
            this.dbInfo = getDbVersion(resource);
        }

        public boolean isInstalled() {
            return this.exists;
        }

        public String getMajorVersion() {
            return this.dbInfo.getMajorVersion();
        }

        public String getMinorVersion() {
            return this.dbInfo.getMinorVersion();
        }

        public String getPatchLevel() {
            return this.dbInfo.getPatchLevel();
        }

        protected void setExists(boolean exists){
            this.exists = exists;
        }

        public String checkInfo() {
            String retval = "(exists [" + isInstalled() + "] : major [" + getMajorVersion()
                    + "] : minor [" + getMinorVersion() + "] : patch [" + getPatchLevel() + "])";
            return retval;
        }

        protected void checkXDBObjects(DatabaseResource resource) throws InstallerException {
            Connection con = null;
            ResultSet rs = null;
            Statement stmt = null;
            if (resource != null)
            {
                try
                {
                    con = resource.createConnection();
                    stmt = con.createStatement();
                    // XDB counts as present only when a valid RESOURCE_VIEW view owned by XDB is
                    // listed. all_objects shows only objects visible to the connecting user, so
                    // the result depends on that user's privileges.
                    rs = stmt.executeQuery("select * from all_objects where object_name='RESOURCE_VIEW' and object_type='VIEW' and owner='XDB' and status='VALID'");
                    if (rs.next())
                    {
                        this.exists = true;
                    }
                    else
                    {
                        this.exists = false;
                    }
                } catch (SQLException se) {
                    throw new InstallerException("Error while querying the database for XDB Objects.", se);
                }
                finally 
                {
                    // This runs on both success and failure, so the connection is released even
                    // when the query throws.
                    DatabaseResource.closeConnection(rs,stmt,con);
                }
            }
            else
            {
                throw new InstallerException("Database Resource Required");
            }
        }

        protected DBBean.DbInfo getDbVersion(DatabaseResource resource) throws InstallerException {
            return new DBBean.DbInfo(resource);
        }
    }
}
