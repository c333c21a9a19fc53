package com.selneren.installer.envdependency;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.resource.OracleDatabaseConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * OracleEBSBean -- This bean will take in an environment depencency node for an
 * OracleEBS installation and perform a verification for that service.
 * <p>
 * It can check the overall Oracle Apps version, the mini-pack that may be
 * present, or the version and 'patch_level' of a single Oracle Apps module.
 */
public class OracleEBSBean
implements DependencyCheck {

    private static final Log log = Logging.getLog(OracleEBSBean.class);

    /**
     *  When the EBSBean refers to a mini pack level, the pack name should be
     * 'Mini-Pack'. This doesn't correspond to a predefined Oracle Apps name,
     * it's simply an arbitrary string we've defined to indicate to the EBSBean
     * that the 'miniPackLevel' attribute should be used .
     */
    public static final String PACK_TYPE_MINI = "Mini-Pack";

    /*
     * The name of the pack that has to be satisfied for this dependency.  This
     * can be one of the Oracle Apps modules, something like 'PL/SQL' or the
     * special constant <code>PACK_TYPE_MINI</code>, if this dependency criteria
     * is related to the Mini-Pack for Oracle Apps installed into Oracle
     * E-Business Suite.
     */
    private String packName;

    /*
     * The version number that corresponds to the <code>packName</code>.  This
     * is typically of the number form N.N.N; however, it can be a regular
     * expression for checking numbers like 11.x.
     */
    private String version;

    /*
     * This patch level is related to a specific module in the Oracle Apps
     * system.  This corresponds to the <tt>patch_level</tt> recorded in
     * <tt>fnd_product_installations</tt> for the Oracle Apps module
     * named in <code>packName</code>.
     */
    private String patchLevel;

    /*
     * This is the Oracle Apps mini-pack level.
     */
    private String miniPackLevel;

    /**
     *  verify -- this method is called to make sure that the DependencyInfo parameter
     *  data contains the attributes and values required by this bean to perform
     *  its check. It also performs the check based on those values.
     * <p>
     */
    public boolean verify(DependencyInfo info)
    throws InstallerException
    {
        // The cast requires EbsInfo; any other DependencyInfo type fails here with a
        // ClassCastException.
        EbsInfo ebsInfo = (EbsInfo)info;
        boolean retval = true;

        log.debug("About to verify EBS dependency information.");
        // A null packName selects the overall release check, which uses only version; patchLevel
        // and miniPackLevel are then ignored.
        if( packName == null ) {
            // check the general overall version
            log.debug("Verify using overall Oracle Apps version.");
            // The configured version is matched against the release_name label read from
            // fnd_product_groups, for example "11.5.10.CU2".
            retval = retval && verify(version, ebsInfo.getVersion());
        } else if(PACK_TYPE_MINI.equals(packName)) {
            // check the mini-pack level
            log.debug("Verify using mini-pack level.");
            // Only miniPackLevel is compared here; version and patchLevel are ignored for a
            // Mini-Pack entry.
            retval = retval && verify(miniPackLevel, ebsInfo.getMiniPackLevel());
        } else {
            // we have to be a module, check version and patchLevel
            log.debug("Verify using patch level.");
            // Any other packName is looked up by application_name. A name absent from the module
            // maps returns null, so the check fails.
            retval = retval && verify(version, ebsInfo.getVersion(packName));
            // The && short-circuits, so the patch level is checked only when the version passed. A
            // module stored with a null patch_level fails even when no patchLevel is configured,
            // because a null actual value is always false.
            retval = retval && verify(patchLevel, ebsInfo.getPatchLevel(packName));
        }

        // This is true only when every check on the chosen branch passed.
        return retval;
    }

    public String getPackName() {
        return packName;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPatchLevel() {
        return patchLevel;
    }

    public void setPatchLevel(String patchLevel) {
        this.patchLevel = patchLevel;
    }

    public String getMiniPackLevel() {
        return miniPackLevel;
    }

    public void setMiniPackLevel(String miniPackLevel) {
        this.miniPackLevel = miniPackLevel;
    }

    public String checkInfo() {
       return   "packName [" + getPackName() + "] : version [" + getVersion()
                + "] : patchLevel [" + getPatchLevel()
                + "] : miniPackLevel [" + getMiniPackLevel() + "]";
    }

    /**
     * Returns false when there is no actual value; otherwise true when no base
     * is given or the actual value matches the base as a regular expression.
     */
    protected boolean verify(String base,
                             String actual) {
        // A missing actual value fails before the base is looked at, so "nothing to compare" never
        // counts as a pass.
        if(actual == null) {
            return false;
        }

        // String.matches needs the whole string to match, and an unescaped dot matches any
        // character. For example, base "11\.5\..*" matches "11.5.10.CU2" but not "12.0.4", and
        // base "11.5" matches only five-character strings.
        return (base != null)? actual.matches(base): true;
    }

    /**
     * EBSInfo -- this class essentially represents a proxy to the Oracle
     * database instance for gathering version and patch level information on
     * Oracle E-Business Suite.
     */
    public static class EbsInfo
    implements DependencyInfo {

        /**
         * This logger is separate from the outer class's logger, so connection clean-up errors are
         * logged under EbsInfo.
         */
        private static final Log log = Logging.getLog(EbsInfo.class);

        /*
         * The actual Oracle Apps overall version number query to be ran
         * against the database. This looks at the fnd_product_groups table
         * and looks for the release_name column.
         */
        protected static final String EBS_QUERY =
                "SELECT release_name FROM fnd_product_groups";

        /*
         * The status literal the module query reports for an Oracle Apps
         * module that isn't installed; such modules are skipped.
         */
        protected static final String NOT_INSTALLED = "Not Installed";

        private static final String INSTALLED = "Installed";

        /*
         * This query is run against the Oracle Apps database to get the
         * module version and patch information on all of the modules that
         * are installed.
         */
        protected static final String MODULE_QUERY =
                                   "SELECT application_name application_name, " +
                                   "product_version, patch_level, " +
                                   "       decode (status, 'I', 'Installed', 'S', 'Shared', " +
                                   " 'Not Installed') status FROM fnd_application_all_view a, " +
                                   "fnd_product_installations i WHERE a.application_id = i.application_id";

        /*
         * This query maps the applied mini-pack bug numbers in AD_Bugs to
         * their mini-pack labels and returns the highest label.
         */
        protected static final String MINI_PACK_QUERY = "SELECT  "
                               + "MAX(DECODE (bug_number , '4565278','R12.OIE.B' , "
                               + "'7293853','R12.OIE.A.DELTA.6' , "
                               + "'6833112','R12.OIE.A.DELTA.5' , "
                               + "'6493806','R12.OIE.A.DELTA.4' , "
                               + "'6250306','R12.OIE.A.DELTA.3' , "
                               + "'5999618','R12.OIE.A.DELTA.2' , "
                               + "'5884349','R12.OIE.A.DELTA.1' , "
                               + "'4442891','R12.OIE.A' , "
                               + "'4165000','OIE.K' , "
                               + "'4587858','OIE.J.3' , "
                               + "'4341684','OIE.J.2' , "
                               + "'4155556','OIE.J.1' , "
                               + "'3618125','OIE.J' , "
                               + "'4058603','OIE.I.2' , "
                               + "'3918066','OIE.I.1' , "
                               + "'3376648','OIE.I' , "
                               + "'2800610','OIE.H' , "
                               + "'3928255','OIE.G.5' , "
                               + "'3167972','OIE.G.4' , "
                               + "'3082454','OIE.G.3' , "
                               + "'2930999','OIE.G.2' , "
                               + "'2897962','OIE.G.1' , "
                               + "'2624855','OIE.G' , "
                               + "'2925592','OIE.F.3' , "
                               + "'2763982','OIE.F.2' , "
                               + "'2681459','OIE.F.1' , "
                               + "'2530274','OIE.F' , "
                               + "'2708455','OIE.E.1' , "
                               + "'1960506','OIE.E')) "
                               + "Patch_level "
                               + "FROM AD_Bugs "
                               + "WHERE Bug_Number IN ( "
                               + "'4565278'/*R12.OIE.B*/ "
                               + ", '7293853'/*R12.OIE.A.DELTA.6*/ "
                               + ", '6833112'/*R12.OIE.A.DELTA.5*/ "
                               + ", '6493806'/*R12.OIE.A.DELTA.4*/ "
                               + ", '6250306'/*R12.OIE.A.DELTA.3*/ "
                               + ", '5999618'/*R12.OIE.A.DELTA.2*/ "
                               + ", '5884349'/*R12.OIE.A.DELTA.1*/ "
                               + ", '4442891'/*R12.OIE.A*/ "
                               + ", '4165000'/*OIE.K*/ "
                               + ", '4587858'/*OIE.J.3*/ "
                               + ", '4341684'/*OIE.J.2*/ "
                               + ", '4155556'/*OIE.J.1*/ "
                               + ", '3618125'/*OIE.J*/ "
                               + ", '4058603'/*OIE.I.2*/ "
                               + ", '3918066'/*OIE.I.1*/ "
                               + ", '3376648'/*OIE.I*/ "
                               + ", '2800610'/*OIE.H*/ "
                               + ", '3928255'/*OIE.G.5*/ "
                               + ", '3167972'/*OIE.G.4*/ "
                               + ", '3082454'/*OIE.G.3*/ "
                               + ", '2930999'/*OIE.G.2*/ "
                               + ", '2897962'/*OIE.G.1*/ "
                               + ", '2624855'/*OIE.G*/ "
                               + ", '2925592'/*OIE.F.3*/ "
                               + ", '2763982'/*OIE.F.2*/ "
                               + ", '2681459'/*OIE.F.1*/ "
                               + ", '2530274'/*OIE.F*/ "
                               + ", '2708455'/*OIE.E.1*/ "
                               + ", '1960506')/*OIE.E*/ ";

        /*
         * This is the retrieved version for the overall eBusiness Suite
         * installation at that database instance.
         */
        private String version;

        /**
         *  This contains the mini-pack level for the Oracle Apps instance.
         */
        private String miniPack;

        /*
         * A map of module versions.
         */
        private Map moduleVersions;

        /*
         * A map of patch levels for each of the Oracle Apps modules.
         */
        private Map modulePatches;

        /**
         * Each lookup opens and closes its own connection, so building one EbsInfo makes three
         * database round trips. Any lookup failure aborts construction with an InstallerException.
         */
        public EbsInfo(OracleDatabaseConnection resource)
        throws InstallerException {
            this.version = lookupEbsVersion(resource);
            this.miniPack = lookupMiniPackLevel(resource);
            // Both maps must exist before lookupModulePatches runs, because it fills them through
            // addModuleVersion.
            this.moduleVersions = new HashMap();
            this.modulePatches = new HashMap();
            lookupModulePatches(resource);
        }

        /**
         * This is false when fnd_product_groups returned no row, or when its release_name was
         * NULL.
         */
        public boolean isInstalled() {
            // version is identical to the overall EBS infobase version number.
            // if this value isn't present then EBS probably isn't installed.
            return (this.version == null)? false: true;
        }

        public String getVersion() {
            return this.version;
        }

        public String getVersion(String moduleName) {
            return (String)this.moduleVersions.get(moduleName);
        }

        public String getMiniPackLevel() {
            return this.miniPack;
        }

        public String getPatchLevel(String shortName) {
            return (String) this.modulePatches.get(shortName);
        }

        public String checkInfo() {
            String retval = "(exists [" + isInstalled() + "] : version [" + getVersion()
                    + "] : ";


            // HashMap iteration order is unspecified, so modules appear in no fixed order in this
            // text.
            Iterator i = moduleVersions.entrySet().iterator();
            while(i.hasNext()) {
                Map.Entry entry = (Map.Entry)i.next();
                retval = retval + "module [" + entry.getKey() + "] - moduleVersion [" + entry.getValue()
                        + "] - modulePatch [" + getPatchLevel((String)entry.getKey()) + "] ;";
            }

            retval = retval + ")";
            return retval;
        }

        /**
         * lookupEbsVersion -- this method is called to perform the Infobase
         * query on the overall version of Oracle E-Business Suite installed
         * in this instance.
         * @param resource - the JDBC configuration information.
         * @return String - the overall applications version, simply not the version
         * <br>number but the base version label from Oracle, something like
         * <br>11.5.10.CU2.
         * @throws InstallerException
         *     Thrown when there was a problem getting the infobase version of the
         * <br>Oracle E-Business.
         */
        protected String lookupEbsVersion(OracleDatabaseConnection resource)
        throws InstallerException {

            String retval = null;
            Connection conn = null;
            PreparedStatement statement = null;

            try {

                conn = resource.createConnection();
                statement = conn.prepareStatement(EBS_QUERY);
                ResultSet results = statement.executeQuery();

                // If fnd_product_groups holds several rows, the last row read wins.
                while(results.next()) {
                    retval = results.getString(1);

                    // A NULL column is stored explicitly as null, so isInstalled reports false for
                    // it.
                    if(results.wasNull()) {
                        retval = null;
                    }
                }

            } catch (Exception sqle) {
                // Catching Exception also wraps runtime failures from createConnection in an
                // InstallerException.
                throw new InstallerException("Unable to get the database Oracle" +
                                  " E-Business Suite (EBS) information.", sqle);
            } finally {
                try {
                    if(conn != null) {
                        conn.close();
                    }
                } catch(SQLException sqle) {
                    log.error("Unable to cleanup connection from getting Oracle" +
                              " E-Business Suite (EBS) information.");
                }
            }

            return retval;
        }

        /**
         * lookupMiniPackLevel - this method is called in order to see what
         * mini-pack, if any, is installed on the Oracle Apps instance.
         * @param resource - the database connection information.
         * @return String - the mini-pack label, something like
         *     'R12.OIE.A.DELTA.4', or null when none was found.
         * @throws InstallerException
         *     Thrown when there is a problem getting the information from the
         *     database.
         */
        protected String lookupMiniPackLevel(OracleDatabaseConnection resource)
        throws InstallerException {

            String retval = null;
            Connection conn = null;
            PreparedStatement statement = null;

            try {
                conn = resource.createConnection();

                // The query's DECODE turns each applied bug number into a label, and MAX picks the
                // greatest label by string comparison. For example, with rows for 'OIE.J' and
                // 'OIE.J.1', the result is 'OIE.J.1'; any 'R12...' label outranks every 'OIE...'
                // label because 'R' sorts after 'O'.
                statement = conn.prepareStatement(MINI_PACK_QUERY);
                ResultSet results = statement.executeQuery();

                // An aggregate without GROUP BY always returns exactly one row. When none of the
                // listed bugs is applied, that row holds NULL and the mini-pack level stays null.
                while(results.next()) {
                    retval = results.getString(1);

                    if(results.wasNull()) {
                        retval = null;
                    }
                }

            } catch (Exception sqle) {
                throw new InstallerException("Unable to get the database Oracle" +
                                  " E-Business Suite (EBS) mini-pack information.", sqle);
            } finally {
                try {
                    if(conn != null) {
                        conn.close();
                    }
                } catch(SQLException sqle) {
                    log.error("Unable to cleanup connection from getting Oracle" +
                              " E-Business Suite (EBS) mini-pack information.");
                }
            }

            return retval;
        }

        /**
         * lookupModulePatches - this method is called to cache the version and
         * patch level of every installed Oracle Apps module.
         * @param resource - the JDBC database configuration information.
         * @return String - always null; the results are stored through
         *     <code>addModuleVersion</code>.
         * @throws InstallerException
         *     Thrown when there is a problem getting the information from the
         *     database.
         */
        protected String lookupModulePatches(OracleDatabaseConnection resource)
        throws InstallerException {

            String retval = null;
            Connection conn = null;


            try {
                conn = resource.createConnection();
                PreparedStatement statement = conn.prepareStatement(MODULE_QUERY);
                ResultSet results = statement.executeQuery();

                while(results.next()) {

                    // The status is decoded from 'I' to "Installed", 'S' to "Shared", and anything
                    // else to "Not Installed". Shared modules are therefore kept alongside
                    // installed ones.
                    if(!NOT_INSTALLED.equals(results.getString("status"))) {
                        // Now get the version and patchLevel data
                        String shortName  = results.getString("application_name");
                        String version    = results.getString("product_version");
                        String patchLevel = results.getString("patch_level");

                        // wasNull reflects the last column read, which is patch_level. A null
                        // patch level is only logged, and the module is still stored with null.
                        if(results.wasNull()) {
                            log.info("Oracle Apps Module [" + shortName + "] had no patch level specified.");
                        }

                        // plug the data into the maps
                        addModuleVersion(shortName, version, patchLevel);
                    }
                }

            } catch (SQLException sqle) {
                throw new InstallerException("Unable to get the database Oracle" +
                                  " Apps Module information.", sqle);
            } finally {
                try {
                    if(conn != null) {
                        conn.close();
                    }
                } catch(SQLException sqle) {
                    log.error("Unable to cleanup connection from getting Oracle" +
                              " Apps Module information.");
                }
            }

            return retval;
        }

        /**
         * addModuleVersion - this method is called to cache data on Oracle
         * <br>Apps modules for later queries.
         * @param name - the name of the Oracle Apps module
         * @param version - this is the version number for this module.
         * @param patchLevel - this is the patch level string for this module,
         * <br>something like 'ATP.D'
         */
        protected void addModuleVersion(String name, String version, String patchLevel) {
            // Both maps share the application_name key, so a duplicate name overwrites its version
            // and its patch level together, and the last row wins.
            this.moduleVersions.put(name, version);
            this.modulePatches.put(name, patchLevel);
        }


    } // Oracle EBS Info Base query bean

}
