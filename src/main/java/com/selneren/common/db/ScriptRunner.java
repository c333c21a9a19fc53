package com.selneren.common.db;

import com.selneren.common.ModuleHelper;
import com.selneren.common.db.conf.DbPatches;
import com.selneren.common.db.conf.DbProperties;
import com.selneren.common.db.conf.DbScript;
import com.selneren.common.db.model.DbModel;
import com.selneren.common.db.model.compare.SchemaPatcher;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;

/**
 * Executes the ordered schema or patch scripts of a database module.
 * <UL>
 * <LI>Scripts are executed through the SqlPlusEmulator.
 * <LI>Already applied patches are skipped and new ones are recorded.
 * <LI>Errors are reported as SchemaException.
 * <LI>Adds support to update database model in xml files.
 * </UL>
 */
public class ScriptRunner {
    /**
     * Logger for the object
     */
    private static final Log log = Logging.getLog(ScriptRunner.class);

    /**
     * Constant for the schema directory
     */
    public static final String SCHEMA_DIR = "schema";

    /**
     * Constant for the patches directory
     */
    public static final String PATCHES_DIR = "patches";

    /**
     * Constant for the default properties file name
     */
    public static final String DEFAULT_SCRIPT_PROPS =
            "script-order.properties";

    /**
     * Selects objects not yet registered to any module
     */
    private static final String OBJECTS2UPDATE =
            "SELECT ?, uo.object_name FROM user_objects uo " +
                    "LEFT JOIN mv_module_object mmo ON uo.object_name = mmo.object_name " +
                    "WHERE mmo.object_name IS NULL AND " +
                    "uo.object_type in ('TABLE', 'SEQUENCE', 'SYNONYM')";

    /**
     * Selects objects not yet registered to the modules of a schema (MessageFormat pattern)
     */
    private static final String SCHEMAOBJECTS2UPDATE =
            "SELECT ?, uo.object_name FROM user_objects uo " +
                    "LEFT JOIN mv_module_object mmo ON (uo.object_name = mmo.object_name AND mmo.module_name IN ({0})) " +
                    "WHERE mmo.object_name IS NULL AND " +
                    "uo.object_type in (''TABLE'', ''SEQUENCE'', ''SYNONYM'')";

    /**
     * Stores query used to insert the updated modules/objects
     */
    private static final String INSERT_OBJECTS =
            "INSERT INTO mv_module_object ";

    /**
     * These queries are filled in by the static block below from the module order of each schema
     * type.
     */
    private static final String MV_OBJECTS2UPDATE;
    private static final String ADV_OBJECTS2UPDATE;

    static {
        // MessageFormat treats a single quote as an escape, so the pattern doubles the quotes
        // around the object types and formatting turns them back into single quotes. The {0} slot
        // takes the module order string, while the JDBC ? is left untouched for the module id.
        // Both queries are built once, when the class loads.
        MessageFormat fmt = new MessageFormat(SCHEMAOBJECTS2UPDATE);
        MV_OBJECTS2UPDATE = fmt.format(new Object[]{ModuleHelper.getModuleOrderAsString("markview")});
        ADV_OBJECTS2UPDATE = fmt.format(new Object[]{ModuleHelper.getModuleOrderAsString("advisor")});
    }

    /**
     * Selects registered objects that no longer exist
     */
    private static final String OBJECTS2DROP =
            "SELECT mmo.object_name " +
                    "FROM mv_module_object mmo " +
                    "LEFT JOIN user_objects uo ON mmo.object_name = uo.object_name " +
                    "WHERE uo.object_name IS NULL";

    /**
     * Stores query that cleans up dropped modules/objects
     */
    private static final String DROP_OBJECTS =
            "DELETE FROM mv_module_object WHERE module_name = ? AND object_name IN (" + OBJECTS2DROP + ")";

    /**
     * Stores the instance of this class (for testing)
     */
    private static ScriptRunner INSTANCE;

    /**
     * Stores boolean indicating if this is a patch
     */
    private boolean isUpgrade;

    /**
     * Stores the module id being processed
     */
    private String moduleId;

    /**
     * Stores a log base string
     */
    private String logBase;

    /**
     * Stores the properties filename containing dependency information
     */
    private String scriptOrder;

    /**
     * Stores the directory for the current database module
     */
    private File scriptRoot;

    /**
     * Indicates if update of module objects is allowed
     */
    private boolean updateObjectTable = true;

    /**
     * Indicates if multiple DDLs is allowed
     */
    private boolean failOnMultiDDL = false;

    /**
     * Creates a new ScriptRunner object.
     *
     * @param moduleId    The id of the module
     * @param isUpgrade   Indicates if the patches are run instead of the schema scripts
     * @param moduleDir   The directory for the current database module
     * @param scriptOrder The name of the properties file containing dependency info
     */
    ScriptRunner(String moduleId, boolean isUpgrade, File moduleDir,
                 String scriptOrder) throws SchemaException {
        this.isUpgrade = isUpgrade;
        // verifyScriptRoot also sets this.scriptOrder, replacing null with the default file name.
        this.scriptRoot = verifyScriptRoot(isUpgrade, moduleDir, scriptOrder);
        this.moduleId = verifyModuleId(moduleId);
        // This is built after verifyModuleId, so logBase never holds a null or blank id.
        this.logBase = "[" + moduleId + "] ";
    }

    /**
     * Gets the testing instance if set, otherwise a new instance
     *
     * @param moduleId    The id of the module
     * @param isUpgrade   Indicates if the patches are run instead of the schema scripts
     * @param moduleDir   The directory for the current database module
     * @param scriptOrder The name of the properties file containing dependency info
     * @return ScriptRunner
     */
    public static ScriptRunner getInstance(String moduleId, boolean isUpgrade,
                                           File moduleDir, String scriptOrder) {

        // When a testing instance is set, it is returned and all arguments are ignored.
        return (INSTANCE != null) ? INSTANCE :
                new ScriptRunner(moduleId, isUpgrade, moduleDir, scriptOrder);
    }

    /**
     * Setting an instance of the class used for testing
     *
     * @param testingInstance ScriptRunner
     */
    public static void setTestingInstance(ScriptRunner testingInstance) {
        // This is a static field, so the instance affects every later getInstance call until it is
        // reset.
        INSTANCE = testingInstance;
    }

    /**
     * Resets the testing instance
     */
    public static void resetTestingInstance() {
        INSTANCE = null;
    }

    /**
     * Runs the scripts in the directory
     *
     * @param conn       The connection to use to execute the scripts against.
     */
    public void run(Connection conn) {
        // A null parameter map is passed on, and no XML patch capture is done.
        run(conn, null);
    }

    /**
     * Runs the scripts in the directory
     *
     * @param conn       The connection to use to execute the scripts against.
     * @param parameters Map containing name/value parameters to use for replacement.
     */
    public void run(Connection conn, Map parameters) {
        // A null patcher disables XML patch capture.
        run(conn, parameters, null);
    }

    /**
     * Runs the scripts in the directory
     *
     * @param conn       The connection to use to execute the scripts against.
     * @param parameters Map containing name/value parameters to use for replacement.
     * @param patcher    used for creating xml patch files describing changes made to the database
     */
    public void run(Connection conn, Map parameters, SchemaPatcher patcher) {
        // The connection is checked before any script file is read or executed.
        verifyConnection(conn);

        // Install base create scripts if not installed
        // Execute patches if not executed
        runScripts(conn, parameters, patcher);

        // Update any new database objects found
        updateModuleObjects(conn);
    }

    /**
     * Calling this API disables updating the mv_module_object table
     */
    public void disableObjectUpdate() {
        // This also turns off removal of dropped objects and the registration done before patch
        // snapshots, because both go through updateModuleObjects.
        updateObjectTable = false;
    }

    /**
     * Enables failing on multi-DDL statements.  This method
     * can be used to provide code-level verification that all
     * related DDL concerning a patch are included in the
     * same file.
     */
    public void setFailOnMultipleDDLs() {
        // The check runs after each script has executed, so the failing script's statements are
        // already applied.
        failOnMultiDDL = true;
    }

    /**
     * Verifies the script base directory and properties file
     *
     * @param isUpgrade  Indicates if processing directory for an upgrade
     * @param moduleDir  The directory for the module
     * @param scriptOrder The name of properties file
     * @return File Script directory (can be for schema or patches)
     */
    protected File verifyScriptRoot(boolean isUpgrade, File moduleDir,
                                    String scriptOrder) throws SchemaException {

        // Get the directory for patches or the schema
        if (moduleDir == null || !moduleDir.isDirectory()) {
            String message =
                    "File is not a valid directory [" + moduleDir + "].";

            log.fatal(message);
            throw new SchemaException(message);
        }

        // Get the schema or patches directory for the current directory
        final String scriptBase = (isUpgrade) ? PATCHES_DIR : SCHEMA_DIR;
        // Only an entry named exactly "schema" or "patches" matches. listFiles returns null on an
        // I/O error, and the check below treats that as invalid.
        File[] scriptRoots = moduleDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return scriptBase.equals(name);
            }
        });

        // Exactly one matching entry must exist.
        if (scriptRoots == null || scriptRoots.length != 1) {
            String message = "Script base directory [" + scriptBase +
                    "] is not valid with parent [" +
                    moduleDir.getAbsolutePath() + "].";

            log.fatal(message);
            throw new SchemaException(message);
        }

        // Verify the properties file
        final String scriptCheck = (scriptOrder != null) ?
                scriptOrder : DEFAULT_SCRIPT_PROPS;

        // The properties file must be present directly in the script root.
        String[] list = scriptRoots[0].list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return scriptCheck.equals(name);
            }
        });

        if (list == null || list.length != 1) {
            String message = "Directory [" + scriptRoots[0].getAbsolutePath() +
                    "] does not contain properties file [" + scriptCheck +
                    "].";

            log.fatal(message);
            throw new SchemaException(message);
        }

        // The resolved name is stored for getDbProperties and recordPatchLevel.
        this.scriptOrder = scriptCheck;

        return scriptRoots[0];
    }

    /**
     * Verifies the index space attribute is set
     *
     * @param indexSpace The index space attribute
     * @return String The index space attribute
     * @throws SchemaException Thrown when name is empty or null
     */
    protected String verifyIndexSpace(String indexSpace) {
        // A value made only of whitespace passes this check.
        if (indexSpace == null || "".equals(indexSpace)) {
            String message = "[indexSpace] attribute is null or empty.";
            log.fatal(message);
            throw new SchemaException(message);
        }

        return indexSpace;
    }

    /**
     * Verifies the table space attribute is set
     *
     * @param tableSpace The table space attribute
     * @return String The table space attribute
     * @throws SchemaException Thrown when name is empty or null
     */
    protected String verifyTableSpace(String tableSpace) {
        if (tableSpace == null || "".equals(tableSpace)) {
            String message = "[tableSpace] attribute is null or empty.";
            log.fatal(message);
            throw new SchemaException(message);
        }

        return tableSpace;
    }

    /**
     * Verifies the connection passed into the script runner
     *
     * @param conn The connection to verify
     * @return Connection The verified connection
     * @throws SchemaException Thrown when the connection is null
     */
    protected Connection verifyConnection(Connection conn)
            throws SchemaException {

        if (conn == null) {
            String message = "Connection is not specified to ScriptRunner.";
            log.fatal(message);

            throw new SchemaException(message);
        }

        return conn;
    }

    /**
     * Verifies the module id passed into the script runner
     *
     * @param moduleId The module id to verify
     * @return String The verified module id
     * @throws SchemaException Thrown when the module id is null or blank
     */
    protected String verifyModuleId(String moduleId)
            throws SchemaException {

        // A blank id is rejected after trimming, but the untrimmed value is returned and stored.
        if (moduleId == null || "".equals(moduleId.trim())) {
            String message = "Module id is not specified to ScriptRunner.";
            log.fatal(message);

            throw new SchemaException(message);
        }

        return moduleId;
    }

    /**
     * Executes the scripts for the specified module
     *
     * @param conn       The connection to use to execute the scripts against.
     * @param parameters Map containing name/value parameters to use for replacement.
     * @param patcher    used for creating xml patch files describing changes made to the database
     */
    protected void runScripts(Connection conn, Map parameters, SchemaPatcher patcher) {
        log.debug(logBase + "Executing scripts from [" +
                scriptRoot.getAbsoluteFile() + "].");

        // The script order and the patch tracker are both loaded once, before the loop.
        DbProperties props = getDbProperties();
        DbPatches patches = getPatchTracker(conn, moduleId);

        // Setup SQL Plus Emulator
        SqlPlusEmulator sqlRun = getSqlRunner(conn, parameters);

        // Iterate through ordered list of scripts and execute them
        for (Iterator i = props.dbScriptIterator(); i.hasNext(); ) {
            // Scripts run in the order given by the properties file.
            DbScript script = (DbScript) i.next();
            String baseMessage = logBase + "Patch [" +
                    patches.getPatchName(script) + "] ";

            // Make sure patch is supposed to run
            if (!patches.hasPatchRun(script)) {
                try {
                    // Execute the patch
                    sqlRun.executeScript(script.getFile());
                    // The check runs after the script has executed, so its DDL is already applied.
                    // The patch is not recorded, because addPatch comes after this check, and so
                    // it is attempted again on the next run.
                    if (failOnMultiDDL && sqlRun.hasMultipleDDLs()) {
                        sqlRun.logDDLCount();
                        throw new SchemaException(baseMessage +
                                "Patch contains multiple DDL statements: " +
                                sqlRun.getDDLCount());
                    }

                    // Update the patch table and output the log
                    patches.addPatch(conn, script, null);
                    log.debug(baseMessage + "applied.");

                    // Generate XML if enabled and eligible
                    if (patcher != null && script.isRecordable()) {

                        // Update the list of system objects
                        updateModuleObjects(conn);

                        // Only capture patch information not already generated
                        if (!patcher.hasPatchInfo(patches.getPatchName(script),
                                script.getFile())) {

                            log.debug(logBase +
                                    "Identifying changes made by patch.");

                            patcher.addPatch(patches.getPatchName(script),
                                    script.getFile(),
                                    new DbModel(conn).getSchema(moduleId));
                        } else {
                            log.debug(logBase +
                                    "Patch information already captured in xml file.");
                        }

                        // The empty line separates the output of each recorded patch.
                        log.debug("");
                    }
                } catch (UnplannedSqlException use) {
                    String message = baseMessage + "failed: " +
                            use.getLocalizedMessage();

                    log.fatal(message);

                    throw new SchemaException(message, use);
                }
            } else {
                log.debug(baseMessage + "skipped.");
            }

            // Reload the patches if required
            if (script.reloadPatches()) {
                // The tracker is reloaded after the script whether it ran or was skipped, so later
                // scripts see patch rows that this script may have changed.
                patches = getPatchTracker(conn, moduleId);
            }
        }

        // Record the scripts of the other directory as run
        recordPatchLevel(conn, patches);
        log.debug(logBase +
                "All database objects successfully installed/updated to " +
                "current patch level for [" + scriptOrder + "].");
    }

    /**
     * Gets the DbProperties object used for iterating the scripts
     * and their dependencies
     *
     * @return DbProperties
     */
    protected DbProperties getDbProperties() {
        // The properties file is resolved inside the current script root.
        return DbProperties.createFromFileSystem(new File(
                scriptRoot, scriptOrder).getAbsolutePath());
    }

    /**
     * Gets the instance of DbPatches (used by testing)
     *
     * @param conn     The connection used by the patch tracker
     * @param moduleId The module id
     * @return DbPatches
     */
    protected DbPatches getPatchTracker(Connection conn, String moduleId) {
        return new DbPatches(conn, moduleId);
    }

    /**
     * Gets the instance of SqlPlusEmulator (used by testing)
     *
     * @param conn       The connection to execute scripts against
     * @param parameters Map containing name/value parameters to use for replacement.
     * @return SqlPlusEmulator
     */
    protected SqlPlusEmulator getSqlRunner(Connection conn, Map parameters) {
        return new SqlPlusEmulator(conn, parameters);
    }

    /**
     * Records the scripts of the sibling directory (patches for an install,
     * schema for an upgrade) as run when they are not yet recorded
     *
     * @param conn    The connection used to record the patches
     * @param patches The patch tracker
     */
    private void recordPatchLevel(Connection conn, DbPatches patches) {
        // Determine the directory whose scripts are recorded
        String dir = null;

        // The sibling of the directory being run is recorded: schema for an upgrade, patches for
        // an install.
        if (isUpgrade) {
            dir = SCHEMA_DIR;
        } else {
            dir = PATCHES_DIR;
        }

        // The path is relative to the script root, e.g. module/schema/../patches for an install or
        // module/patches/../schema for an upgrade, and uses the same properties file name.
        String patchesDir = scriptRoot + File.separator + ".." +
                File.separator + dir;

        File patchFile = new File(patchesDir, scriptOrder);

        // A missing sibling properties file is not an error; it is only logged.
        if (patchFile.exists()) {
            // Get the patches for the current section and record them
            DbProperties props =
                    DbProperties.createFromFileSystem(patchFile.getAbsolutePath());

            for (Iterator i = props.dbScriptIterator(); i.hasNext(); ) {
                DbScript script = (DbScript) i.next();

                // Track the patch if needed
                if (!patches.hasPatchRun(script)) {
                    patches.addPatch(conn, script,
                            "Recording patch level on new install.");
                }
            }
        } else {
            log.debug("No patches exist for scriptOrder [" +
                    scriptOrder + "] in [" + patchesDir + "].");
        }
    }

    /**
     * Updates the module objects
     *
     * @param conn Connection for completing update operation
     */
    protected void updateModuleObjects(Connection conn) {
        // Add new objects
        if (updateObjectTable) {
            // The module type decides which unregistered-object query is used.
            String moduleType = ModuleHelper.getTypeFromModuleName(moduleId);

            // Advisor and MarkView modules only skip objects already
            // registered to modules of their own schema.
            if ("advisor".equals(moduleType)) {
                // Advisor and MarkView types only look for objects registered to modules of their
                // own schema; any other type skips every object already registered to any module.
                updateModuleObjects(conn,
                        "Updating " + moduleId + " module objects in the Advisor schema.",
                        INSERT_OBJECTS + ADV_OBJECTS2UPDATE);
            } else if ("markview".equals(moduleType)) {
                updateModuleObjects(conn,
                        "Updating " + moduleId + " module objects in the MarkView schema.",
                        INSERT_OBJECTS + MV_OBJECTS2UPDATE);
            } else {
                updateModuleObjects(conn,
                        "Updating " + moduleId + " module objects in the MarkView schema.",
                        INSERT_OBJECTS + OBJECTS2UPDATE);
            }

            // Remove any dropped objects
            dropModuleObjects(conn, "Removing dropped module objects.",
                    DROP_OBJECTS);
        }
    }

    /**
     * Updates the objects in a single SQL operation
     *
     * @param conn    Connection for executing action
     * @param message The message to output for the action
     * @param query   The query to process for the action
     */
    private void updateModuleObjects(Connection conn, String message,
                                     String query) {

        PreparedStatement ps = null;
        try {
            log.debug(logBase + message);

            ps = conn.prepareStatement(query);
            // The ? is the first selected column, so every inserted row carries this module id.
            // The INSERT has no column list, so the SELECT columns map onto the table's columns in
            // order.
            ps.setString(1, moduleId);
            ps.executeUpdate();
        } catch (SQLException sqle) {
            // SQL failures are rethrown as the unchecked SchemaException.
            throw new SchemaException(sqle);
        } finally {
            if (ps != null) {
                try {
                    // A close failure is also rethrown, and it replaces any exception already
                    // thrown from the try block.
                    ps.close();
                } catch (SQLException sqle) {
                    throw new SchemaException(sqle);
                }
            }
        }
    }

    /**
     * Drops module objects that have become invalid
     *
     * @param conn    Connection for executing action
     * @param message The message to output for the action
     * @param query   The query to process for the action
     */
    private void dropModuleObjects(Connection conn, String message,
                                   String query) {

        PreparedStatement ps = null;
        try {
            log.debug(logBase + message);

            ps = conn.prepareStatement(query);
            // The ? binds module_name, so only this module's rows for vanished objects are
            // deleted.
            ps.setString(1, moduleId);
            ps.executeUpdate();
        } catch (SQLException sqle) {
            throw new SchemaException(sqle);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException sqle) {
                    throw new SchemaException(sqle);
                }
            }
        }
    }
}
