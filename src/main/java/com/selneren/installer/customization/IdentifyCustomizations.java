/*
 * Connects to an Oracle schema using the host, port, SID, user and password given to the
 * constructor. Over that one connection it asks ModuleList for the installed modules and then for
 * the package differences. It writes a text report, headed with the connection identity and
 * creation time, to fileName in the backup directory. The report file and the connection are
 * opened inside execute and closed in the finally block on every path. IO and schema failures are
 * logged and rethrown as CustomizationException.
 */
package com.selneren.installer.customization;

import com.selneren.common.db.SchemaException;
import com.selneren.common.db.resource.DbResource;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Identifies the customizations of a MarkView database: finds the installed MarkView modules, and compares the
 * bodies of their custom packages with the shipped sources. The report, {@link #buildReportFileName(String)},
 * and a backup of each package body are written to the backup directory.
 */
public class IdentifyCustomizations {
    private static final Log log = Logging.getLog(IdentifyCustomizations.class);

    /**
     * Serves both as the id passed to DbResource.createDbResource and as the prefix of every key
     * in the property map, so DbResource finds its settings under this id followed by its own key
     * names.
     */
    private static final String RESOURCE_ID = "customization";
    private static final String REPORT_FILE_SUFFIX = "_customization_report.txt";

    private String backupFileDir;
    private String fileName;
    private String host;
    private String sid;
    private String port;
    private String user;
    private String password;

    public IdentifyCustomizations(String backupFileDir, String fileName, String host, String sid, String port,
            String user, String password) {
        this.backupFileDir = backupFileDir;
        this.fileName = fileName;
        this.host = host;
        this.sid = sid;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /**
     * @param user the MarkView database user
     * @return the name of the customization report of that user
     */
    public static String buildReportFileName(String user) {
        // For user "MV" this gives "MV_customization_report.txt". execute itself writes to the
        // fileName given to the constructor, not to this name.
        return user + REPORT_FILE_SUFFIX;
    }

    /**
     * Writes the customization report of the database.
     *
     * @throws CustomizationException if the database, the module lists or the report cannot be used
     */
    public void execute() throws CustomizationException {
        // Every key carries the same RESOURCE_ID prefix as the id used when connecting, and the
        // database type is always Oracle whatever the caller supplies.
        Map<String, String> dbProperties = new HashMap<String, String>();
        dbProperties.put(RESOURCE_ID + DbResource.DB_TYPE, DbResource.ORACLE);
        dbProperties.put(RESOURCE_ID + DbResource.HOST, host);
        dbProperties.put(RESOURCE_ID + DbResource.PORT, port);
        dbProperties.put(RESOURCE_ID + DbResource.USER, user);
        dbProperties.put(RESOURCE_ID + DbResource.PASSWORD, password);
        dbProperties.put(RESOURCE_ID + DbResource.SID, sid);

        // Both start null so the finally block closes only what was really opened; a failure while
        // connecting leaves both null.
        Connection conn = null;
        CustomFile report = null;
        try {
            conn = DbResource.createDbResource(RESOURCE_ID, dbProperties).createConnection();

            ModuleList moduleList = new ModuleList();
            Map<String, String> installedModules = moduleList.loadInstalledModules(conn);
            log.debug("Installed modules: " + installedModules);

            report = CustomFile.createFile(backupFileDir, fileName);
            report.writeLine("MarkView customization report for " + user + "@" + host + ":" + port + ":" + sid);
            report.writeLine("Created " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            // An empty module map adds a blank line and a notice, but execution still goes on to
            // the package comparison.
            if (installedModules.isEmpty()) {
                report.writeLine("");
                report.writeLine("No MarkView modules found.");
            }

            moduleList.getPackageDifferences(conn);

            // Closing inside the try lets a close failure surface as CustomizationException;
            // clearing the reference afterwards stops the finally block from closing the report a
            // second time.
            report.close();
            report = null;
            log.info("The customization report of " + user + " is written to " + backupFileDir);
        } catch (IOException e) {
            log.error("Exception while identifying customizations:", e);
            throw new CustomizationException(e);
        } catch (SchemaException e) {
            // Both checked failure types are logged with their stack trace and wrapped the same
            // way; unchecked exceptions pass through unwrapped but still reach the finally block.
            log.error("Exception while identifying customizations:", e);
            throw new CustomizationException(e);
        } finally {
            // Failures while closing are logged at debug level and swallowed, so they never
            // replace an exception already on its way out.
            if (report != null) {
                try {
                    report.close();
                } catch (IOException e) {
                    log.debug("Ignoring IOException on closing the report", e);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    log.debug("Error while closing the connection", e);
                }
            }
        }
    }
}
