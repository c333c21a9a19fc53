/*
 * Provides a base for command-line seed tools that work on an Oracle schema. It turns arguments
 * into a seed file, module name, config file and a map of database properties, and it offers
 * helpers that update rows of installed tables. The parse methods fill protected fields for
 * subclasses to read later. Each parse pass also sends -db arguments into dbProperties through
 * isDatabaseArgument. The update helpers mostly check user_objects first through isTableInstalled.
 * When their main SQL fails, they print and log the error and call terminate, which by default
 * ends the JVM with code 16 or 17.
 */
package com.selneren.installer.tools;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public abstract class SeedTool {

    private static final Log log = Logging.getLog(SeedTool.class);

    protected static final String CONFIG_FILE_PARAM = "-configFile=";
    protected static final String DB_INFO = "-db";
    protected static final String DB_RESOURCE = "tool";
    protected static final String CONFIG_MODULE = "CONFIG";
    protected static final String SEED_FILE_PARAM = "-seedFile=";
    protected static final String MODULE_NAME_PARAM = "-moduleName=";
    /**
     * These stay empty strings until a parse method finds the matching argument. If an argument
     * repeats, the later value overwrites the earlier one.
     */
    protected String seedFile = "";
    protected String moduleName = "";
    protected String configFile = "";
    /**
     * Keys are "tool." followed by either dbType or the lowercased property name. Values keep the
     * case they were given in.
     */
    protected Map<String, String> dbProperties = new HashMap<String, String>();

    /**
     * Prefixes server_name and account_name with the 9-character marker '(CLONED) ' unless the
     * value already starts with it. Example: server_name 'mail' becomes '(CLONED) mail', while an
     * account_name of '(CLONED) ops' stays as it is. The WHERE clause skips rows where both
     * columns are already marked, so a second run updates nothing.
     */
    private final String CLONE_MVFC_SQL = "update mv_ifc_email_account set server_name = decode(substr(server_name, 1, 9), "
            + "'(CLONED) ', server_name, '(CLONED) ' || server_name), account_name = decode(substr(account_name, 1, 9), "
            + "'(CLONED) ', account_name, '(CLONED) ' || account_name) where substr(server_name, 1, 9) != '(CLONED) ' or "
            + "substr(account_name, 1, 9) != '(CLONED) '";

    /**
     * The fatal SQL paths in this class end here, with exit code 16 or 17.
     */
    protected void terminate(int errCode) {
        System.exit(errCode);
    }

    // Checks whether a table or view with the given name exists in the current schema.
    protected boolean isTableInstalled(Connection conn, String tab) {
        // This stays 0 unless the query returns a row, so any path that does not exit yields
        // false.
        int count = 0;
        PreparedStatement ps = null;
        try {
            // Matches the name exactly against the current schema's dictionary, where unquoted
            // Oracle identifiers are stored in upper case. A lower-case name therefore finds
            // nothing.
            ps = conn.prepareStatement("SELECT count(*) FROM user_objects WHERE object_name = ? AND object_type in ('TABLE','VIEW')");
            ps.setString(1, tab);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                count = rs.getInt(1);
            }
        } catch (SQLException sqle) {
            String msg = "Unable to determine if table " + tab + " exists:\n" + sqle;
            System.out.println(msg);
            log.fatal(msg, sqle);
            // If a subclass overrides terminate so that it returns, execution continues and the
            // method returns false.
            terminate(17);
        } finally {
            try {
                if (ps != null) {
                    // Closing the statement also closes its result set, per JDBC.
                    ps.close();
                }
            } catch (SQLException sqle) {
                log.warn("Unable to close sql statement on database connection with following error.", sqle);
            }
        }
        return count > 0;
    }

    /**
     * Reads only -configFile= and -db arguments and warns about everything else. A null array is
     * ignored.
     */
    protected void parseConfigArguments(String[] args) {
        if (args == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            log.trace("Parsing command line property: [" + args[i] + "].");
            if (args[i].startsWith(CONFIG_FILE_PARAM)) {
                configFile = args[i].substring(CONFIG_FILE_PARAM.length());
                log.debug("Setting config file to: [" + configFile + "]");
            } else if (isDatabaseArgument(args[i])) {
                // The -db argument has already been stored in dbProperties as a side effect of the
                // check.
                continue;
            } else {
                log.warn("Unknown command line property specified: [" + args[i] + "].");
            }
        }
    }

    /**
     * Reads -seedFile=, -moduleName= and -db arguments. Config-file arguments are treated as
     * unknown here and only cause a warning.
     */
    protected void parseModuleArguments(String[] args) {

        if (args == null) {
            return;
        }

        for (int i = 0; i < args.length; i++) {

            log.trace("Parsing command line property: [" + args[i] + "].");

            if (args[i].startsWith(SEED_FILE_PARAM)) {
                seedFile = args[i].substring(SEED_FILE_PARAM.length());
                log.debug("Setting seed file to: [" + seedFile + "]");
            } else if (args[i].startsWith(MODULE_NAME_PARAM)) {
                moduleName = args[i].substring(MODULE_NAME_PARAM.length());
                log.debug("Setting module name to: [" + moduleName + "]");
            } else if (isDatabaseArgument(args[i])) {
                continue;
            } else {
                log.warn("Unknown command line property specified: [" + args[i] + "].");
            }
        }
    }

    /**
     * Example: "-dbUser=Scott" strips to "User=Scott", which stores key "tool.user" with value
     * "Scott" and returns true. An argument that does not start with "-db" leaves dbProperties
     * unchanged.
     */
    protected boolean isDatabaseArgument(String arg) {
        boolean isDbArg = arg.startsWith(DB_INFO);
        if (isDbArg) {
            arg = arg.substring(DB_INFO.length());
            // If there is no "=", indexOf returns -1 and substring(0, -1) throws
            // StringIndexOutOfBoundsException.
            int index = arg.indexOf("=");
            String property = arg.substring(0, index);
            // This tests whether ".dbType" ends with the property. So "-dbType=oracle" gives
            // property "Type", which maps to "tool.dbType" with its case kept. "User" does not
            // match and becomes "tool.user".
            property = DB_RESOURCE + (".dbType".endsWith(property) ? ".dbType" : "."
                    + property.toLowerCase());
            // The value keeps its case as given.
            String value = arg.substring(index + 1, arg.length());
            dbProperties.put(property, value);
            // An argument such as "-dbPassword=x" lowercases to "tool.password", so its value is
            // masked in the log.
            if (property.toLowerCase().equals((DB_RESOURCE + ".password").toLowerCase()))
                log.debug("Setting database property [" + property + "] : value ******* ");
            else
                log.debug("Setting database property [" + property + "] : value [" + value + "]");
        }
        return isDbArg;
    }

    /**
     * Builds SQL by joining tab and where directly into the text; only mod is bound. The where
     * argument must therefore be empty, which updates every row, or a full clause beginning with
     * WHERE.
     */
    protected void updateModuleName(Connection conn, String tab, String mod, String where) {
        PreparedStatement stmt = null;
        if (!isTableInstalled(conn, tab)) {
            log.info("Skipping table " + tab + " because it does not exist.");
        } else {
            try {
                stmt = conn.prepareStatement("UPDATE " + tab + " SET MODULE_NAME = ? " + where);
                stmt.setString(1, mod);
                int rows = stmt.executeUpdate();
                log.info(rows + " row(s) assigned to " + mod + " module in table " + tab + ".");
            } catch (SQLException sqle) {
                String msg = "Unable to update table " + tab + ":\n" + sqle;
                System.out.println(msg);
                log.fatal(msg, sqle);
                // Exit code 16 marks failed updates, as opposed to 17 for a failed existence
                // check.
                terminate(16);
            } finally {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (SQLException sqle) {
                    log.warn("Unable to close sql statement on database connection with following error.", sqle);
                }
            }
        }
    }

    /**
     * Sets STATUS to CLOSED on every row of MV_VOLUME, with no filter.
     */
    protected void closeVolumes(Connection conn) {
        if (!isTableInstalled(conn, "MV_VOLUME")) {
            log.info("Skipping update table MV_VOLUME because it does not exist.");
        } else {
            Statement stmt = null;
            try {
                stmt = conn.createStatement();
                stmt.executeUpdate("UPDATE MV_VOLUME SET STATUS = 'CLOSED'");
            } catch (SQLException sqle) {
                String msg = "Unable to update table MV_VOLUME:\n" + sqle;
                System.out.println(msg);
                log.fatal(msg, sqle);
                terminate(16);
            } finally {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (SQLException sqle) {
                    log.warn("Unable to close sql statement on database connection with following error.", sqle);
                }
            }
        }
    }

    /**
     * Unlike the other update helpers, this does not check that the table exists. A missing
     * MV_IFC_EMAIL_ACCOUNT table therefore reaches the catch block and terminates with code 16.
     */
    protected void markFileCaptureAccountsCloned(Connection conn) {
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            stmt.executeUpdate(CLONE_MVFC_SQL);
        } catch (SQLException sqle) {
            String msg = "Unable to update table MV_IFC_EMAIL_ACCOUNT:\n" + sqle;
            System.out.println(msg);
            log.fatal(msg, sqle);
            terminate(16);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException sqle) {
                log.warn("Unable to close sql statement on database connection with following error.", sqle);
            }
        }
    }

}
