package com.selneren.installer.seed;

import com.selneren.common.db.resource.DbResource;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.StringUtils;
import com.selneren.installer.seed.data.DataType;

import java.io.File;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.JDOMException;

public class SeedTaskManager {

    private static final Log logger = Logging.getLog(SeedTaskManager.class);

    public static final String SAX_BUILDER_CLASS = "com.bluecast.xml.Piccolo";

    public static final String ACTION_UPDATE = "update";
    public static final String ACTION_EXTRACT = "extract";
    public static final String ACTION_VERIFY = "verify";

    public static final String SEED_TASK_VERSION = "1.6";

    private static final String DB_RESOURCE = "db";

    public static final String UPDATE_PARAM = "-update";
    public static final String VERIFY_PARAM = "-verify";
    public static final String EXTRACT_PARAM = "-extract";
    public static final String MODULE_PARAM = "-module";
    public static final String SOURCE_PATH_PARAM = "-sourcePath";
    public static final String DEST_PATH_PARAM = "-destPath";
    public static final String SOURCE_VERSION_PARAM = "-sourceVersion";
    public static final String FROM_VERSION_PARAM = "-fromVersion";
    public static final String DB_USER_PARAM = "-dbUser";
    public static final String DB_PASSWORD_PARAM = "-dbPassword";
    public static final String DB_HOSTNAME_PARAM = "-dbHostname";
    public static final String DB_PORT_PARAM = "-dbPort";
    public static final String DB_SID_PARAM = "-dbSID";
    public static final String SCHEMA_FILENAME_PARAM = "-schemaFileName";
    public static final String VERBOSE_PARAM = "-verbose";
    public static final String SERVICE_PACK_PARAM = "-servicePack";
    public static final String HOTFIX_PARAM = "-hotfix";
    public static final String OVERRIDE_VERSION_PARAM = "-overrideVersion";
    public static final String UPGRADE_PARAM = "-isUpgrade";
	public static final String DELIMETER_PARAM = "-delimeter";

    public static final String INSERTED = "INSERTED";
    public static final String DELETED = "DELETED";
    public static final String UPDATED = "UPDATED";
    public static final String IGNORED = "IGNORED";
    public static final String EXTRACTED = "EXTRACTED";
    public static final String FOREIGN_KEY_ERRORED = "FOREIGNKEYERRORED";

    public static final String LINE_FEED = "\n";

    /**
     * The delimiter is static, so it is shared by all instances and stays in effect for later runs
     * in the same JVM.
     */
    private static char CSV_DELIMETER = ',';

    /** verbose mode */
    static boolean verbose = false;

    /** override source version checking */
    static boolean override = false;

    /** upgrade mode */
    protected boolean isUpgrade = false;
    protected boolean isServicePack = false;
    protected boolean isHotfix = false;

    private String dbUser;
    private String dbPassword;
    private String dbHostname;
    private Integer dbPort;
    private String dbSID;

    private String action;
    protected String[] args;
    private String moduleName;
    private String sourceVersion;
    private String fromVersion;
    private File sourcePath;
    private File destinationPath;
    /**
     * The default matters only for setter-driven use, because a command-line run must supply
     * -schemaFileName.
     */
    protected String schemaFileName = "MV_Table_Map.xml";
    private String dataSetFileName = "SeedDataSet.xml";

    private Statistics stats;

    protected boolean isErrorChecked = false;
    protected Map<String, Object> paramMap = new HashMap<String, Object>();

    /**
     * Constructor
     */
    public SeedTaskManager() {
        // The map must be seeded before checkRequiredParameters runs, since only its keys are
        // recognized as options.
        initParameterMap();
        stats = new Statistics();
    }

    /**
     * Performs the different actions that are needed.
     *
     * @throws JDOMException 
     * @throws SQLException 
     * @throws IOException 
	 * @throws SeedDataException 
     */
    public void performAction() throws JDOMException, IOException, SQLException, SeedDataException {
        // An action that matches none of the three constants, null included, does nothing and
        // returns normally.
        if (ACTION_UPDATE.equals(getAction())) {
            doUpdate();
        } else if (ACTION_EXTRACT.equals(getAction())) {
            doExtract();
        } else if (ACTION_VERIFY.equals(getAction())) {
            doVerify();
        }
    }

    /**
     * Main method to run the seed data extract task. Loads the data of the
     * module's tables from the database, saves it to CSV files and records
     * the table and file names in the data set file.
     *
     * @throws JDOMException 
     * @throws SQLException 
     * @throws IOException 
	 * @throws SeedDataException 
     */
    public void doExtract() throws JDOMException, IOException, SQLException, SeedDataException {
        logger.debug("Seed Data Tool Version: " + SEED_TASK_VERSION);

        logger.debug("Seed Data Extract: started");

        Map<String, Object> parameters = getRequiredParameters();
        if (parameters == null) {
            logger.fatal("The parameters given to SeedTaskManager are not valid.");
            throw new SeedDataException("The parameters given to SeedTaskManager are not valid.");
        }

        Connection con = null;
        try {
            con = getConnection();

            // Load the tables in our dataset
            logger.debug("Seed Data Extract: Loading the dataset identifying the tables to use for module " + moduleName);
            TableMap tmap = TableMap.loadTableMap(new File(sourcePath, schemaFileName), moduleName, con);

            if (verbose) {
                logger.debug(tmap.toString());
            }

            logger.debug("Seed Data Extract: Retrieving the ordered tables");
            List<Table> tables = tmap.getOrderedTables();
            DataSet ds = new DataSet();
            logger.debug("Seed Data Extract: Extracting the table information");
            for (Iterator<Table> iter = tables.iterator(); iter.hasNext();) {
                Table table = iter.next();
                String tableName = table.getName();
                logger.debug("Processing table: " + tableName);

                Map<String, Row> rowData = null;
                try {
                    rowData = table.loadDataFromDB(con, moduleName, destinationPath, true);
                } catch (TableMissingException e) {
                    // A table missing from the database is skipped without a statistics entry, a
                    // CSV file or a data set entry.
                    continue;
                }

                // The row count is recorded before the empty check, so empty tables still appear
                // in the statistics.
                stats.updateReportStatistics(tableName,false, 0, 0, 0, 0, rowData.size(), 0);
                if (rowData.size() > 0) {
                    List<Object[]> outData = table.prepareDataForCSV(rowData, destinationPath, sourceVersion);
                    String filename = table.genCSVFileName();
                    table.saveDataToCSV(outData, destinationPath, filename, getCsvDelimeter());
                    ds.addData(tableName, filename); 
                } else {
                    // Empty tables are left out of the data set file, so a later update or verify
                    // never touches them.
                    logger.warn("Table " + tableName + " does not contain any data.  No CSV file was created for this table");
                }
            }
            logger.debug("Seed Data Extract: Adding the tablename and filename in the SeedDataSet.xml");
            // The data set file is written only after every table has succeeded. An exception
            // partway through leaves CSV files in the destination path with no data set file
            // listing them.
            ds.saveToFile(new File(destinationPath, dataSetFileName));
        } finally {
            // Close the connection
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException se) {
                    logger.warn("Exception while closing database connection", se);
                }
            }
        }

        logger.info("Seed Data Extract: Finished");
    }

    /**
     * Main classes to run the seed data verify task. It controls the process
     * of verifying the CSV data of the data set against the database and
     * writes the verify report.
     *
     * @throws JDOMException 
     * @throws SQLException 
     * @throws IOException 
	 * @throws SeedDataException 
     */
    public void doVerify() throws JDOMException, IOException, SQLException, SeedDataException {
        logger.info("Seed Data Tool Version: " + SEED_TASK_VERSION);
        logger.info("Seed Data Verify: Started");

        Map<String, Object> parameters = getRequiredParameters();
        if (parameters == null) {
            logger.fatal("The parameters given to SeedTaskManager are not valid.");
            throw new SeedDataException("The parameters given to SeedTaskManager are not valid.");
        }

        Connection con = null;
        try {
            // Load the tables in our dataset
            logger.debug("Seed Data Verify: Loading the dataset and identifying the tables to use for module " + moduleName);
            DataSet dset = new DataSet(new File(sourcePath, dataSetFileName));

            if (verbose) {
                logger.debug(dset.toString());
            }

            // Get the database connection
            con = getConnection();

            // Load schema information for each of the tables
            logger.debug("Seed Data Verify: Loading Schema for all of the tables");
            TableMap tmap = TableMap.loadTableMap(new File(sourcePath, schemaFileName), moduleName, con);
            if (verbose) {
                logger.debug(tmap.toString());
            }

            logger.debug("Seed Data Verify: Loading reference data from the CSV files for tables");

            // Load reference data for the tables that we are processing
            List<Table> tablesToVerify = new ArrayList<Table>();
            // Every table named in the data set file must exist in the module's table map. One
            // unknown name aborts the run before the report header is written or any table is
            // checked.
            for (String tName : dset.getTableNames()) {
                Table curTable = tmap.getTable(tName);
                if (curTable == null) {
                    throw new SeedDataException("Table " + tName + " referenced in SeedDataSet is not in TableMap");
                }
                tablesToVerify.add(curTable);
            }

            logger.debug("Seed Data Verify: Process tables in sequential order");
            // Verification walks the tables in the same natural order as doUpdate.
            Collections.sort(tablesToVerify);
            
            stats.setReportLocation(destinationPath);
            stats.printVerifyReportHeader(moduleName);

			// Hotfix mode turns both service-pack and upgrade handling on, whatever fromVersion
			// holds. Without a hotfix, service-pack handling is kept only when a from version was
			// given. These assignments change the instance fields, so later calls on the same
			// manager see the adjusted values.
			if (isHotfix) {
				isServicePack = true;
				isUpgrade = true;
			} else if ( StringUtils.isNullOrEmpty(fromVersion) ) {
				isServicePack=false;
			}

            for (Table table : tablesToVerify) {
            	String tableName = table.getName();
            	logger.debug("Processing table: " + tableName);

            	List<String> filenames = dset.getFileNames(tableName);
            	table.verifyCSVDataAgainstDB(con, sourcePath, moduleName, sourceVersion, stats, isUpgrade, fromVersion, filenames, false, isServicePack);
            }

            // The report is generated at the ending
            stats.printVerifyReport(moduleName);

        } finally {
            // This runs on failure too, so the report is closed even when printVerifyReport is
            // never reached.
            stats.closeReport();

            // Close the connection
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException se) {
                    logger.warn("Exception while closing database connection", se);
                }
            }
        }

        logger.info("Seed Data Verify: Finished");
    }

    /**
     * Main classes to control the update process. Process all the data that be
     * inserted, deleted, and update to database.
     *
     * @throws JDOMException 
     * @throws SQLException 
     * @throws IOException 
	 * @throws SeedDataException 
     */
    public void doUpdate() throws JDOMException, IOException, SQLException, SeedDataException {
        logger.info("Seed Data Tool Version: " + SEED_TASK_VERSION);
        logger.info("Seed Data Update: Started");

        Map<String, Object> parameters = getRequiredParameters();
        if (parameters == null) {
            logger.fatal("The parameters given to SeedTaskManager are not valid.");
            throw new SeedDataException("The parameters given to SeedTaskManager are not valid.");
        }

        Connection con = null;
        try {
            // Load the tables in our dataset using the DataSet class
            logger.debug("Seed Data Update: Loading dataset to identify the tables to use for module " + moduleName);
            DataSet dset = new DataSet(new File(sourcePath, dataSetFileName));

            if (verbose) {
                logger.debug(dset.toString());
            }
            // Get the database connection
            con = getConnection();

            logger.debug("Seed Data Update: Loading schema for all of the tables");
            TableMap tmap = TableMap.loadTableMap(new File(sourcePath, schemaFileName), moduleName, con);

            if (verbose) {
                logger.debug(tmap.toString());
            }

            logger.debug("Seed Data Update: Loading reference data from the CSV files for tables we are checking");
            // Load reference data for the tables that we are processing
            List<Table> tablesToUpdate = new ArrayList<Table>();
            // One unknown table name aborts the whole update before any table is written to.
            for (String tName : dset.getTableNames()) {
                Table curTable = tmap.getTable(tName);
                if (curTable == null) {
                    throw new SeedDataException("Table " + tName + " referenced in SeedDataSet is not in TableMap");
                }
                tablesToUpdate.add(curTable);
            }

            logger.debug("Seed Data Update: Processing tables in a sequential order");
            // Sorting relies on Table being Comparable. The passes below follow that order, not
            // the order of the data set file.
            Collections.sort(tablesToUpdate);

			// This is the same adjustment as in doVerify. It has to happen before the table loops
			// so that both passes see the same flags.
			if (isHotfix) {
				isServicePack = true;
				isUpgrade = true;
			} else if ( StringUtils.isNullOrEmpty(fromVersion) ) {
				isServicePack = false;
			}

            // 1st pass
            for (Table table : tablesToUpdate) {
                String tableName = table.getName();
                logger.debug("Processing table (1st pass): " + tableName);
                List<String> filenames = dset.getFileNames(tableName);
                table.updateCSVDataToDB(con, sourcePath, moduleName, sourceVersion, table.isCreateWithProcedure(), table.isDeleteWithProcedure(), isUpgrade, fromVersion, filenames, stats, true, isServicePack);
            }

            // 2nd pass; tables that contain *Source Code* columns are updated once more with create by procedure
            for (Table table : tablesToUpdate) {
                String tableName = table.getName();
                logger.debug("Processing table (2nd pass): " + tableName);
                List<String> filenames = dset.getFileNames(tableName);
                table.updateCSVDataToDB(con, sourcePath, moduleName, sourceVersion, table.isCreateWithProcedure(), table.isDeleteWithProcedure(), isUpgrade, fromVersion, filenames, stats, false, isServicePack);
                
                // Tables with source code columns get the same files applied a third time. This
                // time the create-with-procedure argument is forced to true, whatever the table's
                // own setting is.
                if (table.hasSourceCodeColumns()) {
                	table.updateCSVDataToDB(con, sourcePath, moduleName, sourceVersion, true, table.isDeleteWithProcedure(), isUpgrade, fromVersion, filenames, stats, false, isServicePack);
                }
            }

        } finally {
            // Close the connection
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException se) {
                    logger.warn("Exception while closing database connection", se);
                }
            }
        }
        logger.info("Seed Data Update: Finished");
    }

    /**
     * Method to get the current schema version from the database
     *
     * @param con
     *                a valid database connection
     * @return the current schema version
     * @throws SeedDataException 
     * @throws SQLException 
     * @throws IOException 
     */
    protected DataType[] getCurrentSchemaVersion(Connection con) throws SeedDataException, SQLException, IOException {

        DataType[] results = null;

        SqlQuery query = SqlQuery.generateGetSchemaVersionProcdure();
        logger.debug("Generated SchemaVersionProcedure procedure: \n" + query.toString());

        CallableStatement cs = null;
        try {
            cs = query.generateCallableStatement(con);
            query.bindParameters(cs);
            query.execute(cs);
            results = query.retrieveDataTypeResults(cs);
        } catch (SQLException e) {
            logger.error("SqlException while executing SqlQuery: \n" + query.toString());
            throw e;
        } finally {
            if (cs != null) {
                cs.close();
            }
        }

        logger.debug("Got version:" + results[0]);
        return results;
    }

    /**
     * Convenience method to get the current schema version of the database
     *
     * @return the current schema version of the database
     * @throws SeedDataException 
     * @throws SQLException 
     * @throws IOException 
     */
    protected DataType[] getCurrentSchemaVersion() throws SeedDataException, SQLException, IOException {
        DataType[] results = null;
        Connection con = null;
        try {
            con = getConnection();
            results = getCurrentSchemaVersion(con);
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException se) {
                    logger.warn("Exception while closing database connection", se);
                }
            }
        }
        return results;
    }

    /**
     * Each call opens a new connection, which the caller owns and must close. A capacity of 6 with
     * load factor 1 holds the six entries without resizing. The port must be set, since its
     * toString is called directly.
     */
    protected Connection getConnection() {
        Map<String, String> dbInfo = new HashMap<String, String>(6, 1F);
        dbInfo.put("db.dbType", "oracle");
        dbInfo.put("db.user", dbUser);
        dbInfo.put("db.password", dbPassword);
        dbInfo.put("db.host", dbHostname);
        dbInfo.put("db.port", dbPort.toString());
        dbInfo.put("db.sid", dbSID);

        DbResource resource = DbResource.createDbResource(DB_RESOURCE, dbInfo);
        // DbResource stuff requires a set of config properties. We provide that here.
        return resource.createConnection();
    }

    /**
     * @return the database hostname
     */
    public String getDbHostname() {
        return dbHostname;
    }

    /**
     * @param dbHostname
     *                the database hostname to set
     */
    public void setDbHostname(String dbHostname) {
        this.dbHostname = dbHostname;
    }

    /**
     * @return the database password
     */
    public String getDbPassword() {
        return dbPassword;
    }

    /**
     * @param dbPassword
     *                the database password to set
     */
    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    /**
     * @return the database port
     */
    public Integer getDbPort() {
        return dbPort;
    }

    /**
     * @param dbPort
     *                the database port to set
     */
    public void setDbPort(Integer dbPort) {
        this.dbPort = dbPort;
    }

    /**
     * @return the database SID
     */
    public String getDbSID() {
        return dbSID;
    }

    /**
     * @param dbSID
     *                the database SID to set
     */
    public void setDbSID(String dbSID) {
        this.dbSID = dbSID;
    }

    /**
     * @return the database user
     */
    public String getDbUser() {
        return dbUser;
    }

    /**
     * @param dbUser
     *                the database username to set
     */
    public void setDbUser(String dbUser) {
        this.dbUser = dbUser;
    }

    /**
     * @return the path where output files should be saved
     */
    public File getDestinationPath() {
        return destinationPath;
    }

    /**
     * @param destinationPath
     *                the path where output files should be saved to set
     */
    public void setDestinationPath(File destinationPath) {
        // mkdir creates only the last path element, so the parent directory must already exist. A
        // false result, for example when the directory is already there, is not treated as an
        // error.
        if (destinationPath.mkdir()) {
            logger.trace("directory created at " + destinationPath.getAbsolutePath());
        }
        this.destinationPath = destinationPath;
    }

    /**
     * @return the path where the CSV and schema files are stored
     */
    public File getSourcePath() {
        return sourcePath;
    }

    /**
     * @param sourcePath
     *                the path where CSV and schema files are located to set
     */
    public void setSourcePath(File sourcePath) {
        this.sourcePath = sourcePath;
    }

    /**
     * @return the source schema version
     */
    public String getSourceVersion() {
        return sourceVersion;
    }

    /**
     * @param sourceVersion
     *                the source schema version to set
     */
    public void setSourceVersion(String sourceVersion) {
    	if ( sourceVersion != null ) {
    	    // Everything from the first hyphen that has at least one character after it is
    	    // dropped. For example, "2.3.1-SNAPSHOT" and "2.3.1-rc1-b2" both become "2.3.1", while
    	    // "2.3.1-" stays unchanged. A null argument leaves the previous value in place.
    	    this.sourceVersion = sourceVersion.replaceAll("-.+$", ""); //strip -SNAPSHOT, -rc1, etc.
    	}
    }

    /**
     * @return the version being upgraded from
     */
    public String getFromVersion() {
        return fromVersion;
    }

    /**
     * @param fromVersion
     *                the version being upgraded from to set
     */
    public void setFromVersion(String fromVersion) {
    	if ( fromVersion != null ) {
    	    // This uses the same trimming as setSourceVersion, so "4.0-rc1" becomes "4.0". Null
    	    // keeps the previous value, which matters because doUpdate and doVerify test
    	    // fromVersion for null or empty.
    	    this.fromVersion = fromVersion.replaceAll("-.+$", ""); //strip -SNAPSHOT, -rc1, etc.
    	}
    }

    /**
     * @return the name of the file containing the database schema definition
     */
    public String getSchemaFileName() {
        return schemaFileName;
    }

    /**
     * @param schemaFileName
     *                the name of the file containing the database schema
     *                definition to set
     */
    public void setSchemaFileName(String schemaFileName) {
        this.schemaFileName = schemaFileName;
    }

    /**
     * @return the name of the file containing the data set definition
     */
    public String getDataSetFileName() {
        return dataSetFileName;
    }

    /**
     * @param dataSetFileName
     *                the name of the file containing the data set definition to
     *                set
     */
    public void setDataSetFileName(String dataSetFileName) {
        this.dataSetFileName = dataSetFileName;
    }

    /**
     * @return the current state of verbose mode
     */
    public static boolean isVerbose() {
        return verbose;
    }

    /**
     * @param verbose
     *                true if verbose reporting should be enabled
     */
    public static void setVerbose(boolean verbose) {
        // The flag is static, so it applies to every instance.
        SeedTaskManager.verbose = verbose;
    }

    /**
     * @return the current state of override mode
     */
    public String getOverrideVersion() {
        // This reads the static flag and returns it as "true" or "false".
        return Boolean.toString(SeedTaskManager.override);
    }

    /**
     * @param override
     *                true if override mode should be enabled
     */
    public static void setOverrideVersion(boolean override) {
        SeedTaskManager.override = override;
    }

    /**
     * @return the csv delimeter
     */
    public static char getCsvDelimeter() {
        return SeedTaskManager.CSV_DELIMETER;
    }

    /**
     * @param csvDelimeter 
     * 			  Sets the csv delimeter.  
     */
    public static void setCsvDelimeter(char csvDelimeter) {
        SeedTaskManager.CSV_DELIMETER = csvDelimeter;
    }
    /**
     * @return the module
     */
    public String getModuleName() {
        return moduleName;
    }

    /**
     * @param module
     *                the module to set
     */
    public void setModuleName(String module) {
        this.moduleName = module;
    }

    /**
     * @param action
     *                the action to set
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Checks whether the required parameters have been given. Parameters being
     * checked are: module name, destPath, sourcePath, sourceVersion, fromVersion,
     * dbHostname, dbPassword, dbuser, dbport, dbsid, and schema file name.
     *
     * @param args
     *                Main argument coming from SeedTaskManager
     */
    public boolean checkRequiredParameters(String[] args) {

        this.args = args;
        for (int i = 0; i < args.length; i++) {
            String param = args[i];
            // Only keys seeded by initParameterMap are recognized, and the lookup is
            // case-sensitive, so a new option must be added there as well as in setParameters.
            // Arguments that are not keys, including the values consumed below, are passed over
            // silently.
            if (paramMap.containsKey(param)) {
                // These options are bare flags and are stored as "true". Every other recognized
                // option, -isUpgrade and -delimeter included, takes the next argument as its
                // value, so upgrade mode needs "-isUpgrade true".
                if (    param.equalsIgnoreCase(UPDATE_PARAM) ||
                        param.equalsIgnoreCase(VERIFY_PARAM) ||
                        param.equalsIgnoreCase(EXTRACT_PARAM) ||
                        param.equalsIgnoreCase(VERBOSE_PARAM) ||
                        param.equalsIgnoreCase(SERVICE_PACK_PARAM) ||
                        param.equalsIgnoreCase(HOTFIX_PARAM) ||
                        param.equalsIgnoreCase(OVERRIDE_VERSION_PARAM)) {

                    paramMap.put(param, "true");
                } else {
                    // A value option must not be the last argument, since args[i + 1] is read
                    // without a bounds check. The value is taken as is, so in "-module -verbose"
                    // the module becomes "-verbose" and the next iteration also sets the verbose
                    // flag.
                    paramMap.put(param, args[i + 1]);
                }
            }
        }

        // A missing value or all three action flags still at "false" rejects the arguments before
        // any field is set.
        if (hasErrors(paramMap) || !isActionSet(paramMap)) {
            return false;
        } else {
            // explicitly say that the error handling has been handled
            this.isErrorChecked = true;
            setParameters(paramMap);
        }
        return true;
    }

    /**
     * Checks to see if one of the actions has been choosen
     */
    private boolean isActionSet(Map<String, Object> paramMap) {
        if ("false".equalsIgnoreCase((String) paramMap.get(UPDATE_PARAM)) &&
                "false".equalsIgnoreCase((String) paramMap.get(VERIFY_PARAM)) &&
                "false".equalsIgnoreCase((String) paramMap.get(EXTRACT_PARAM))) {
            return false;
        }
        return true;
    }

    public void setParameters(Map<String, Object> params) {
        Set<String> keys = params.keySet();
        // Keys come in HashMap order, so when more than one action flag is "true" the action
        // visited last wins. A flag left at "false" never clears an action already set.
        for (Iterator<String> iter = keys.iterator(); iter.hasNext();) {
            String key = iter.next();

            if (VERBOSE_PARAM.equalsIgnoreCase(key)) {
                setVerbose(Boolean.parseBoolean((String) params.get(VERBOSE_PARAM)));
            } else if (MODULE_PARAM.equalsIgnoreCase(key)) {
                setModuleName((String) params.get(MODULE_PARAM));
            } else if (SOURCE_PATH_PARAM.equalsIgnoreCase(key)) {
                setSourcePath(new File((String) params.get(SOURCE_PATH_PARAM)));
            } else if (DEST_PATH_PARAM.equalsIgnoreCase(key)) {
                setDestinationPath(new File((String) params.get(DEST_PATH_PARAM)));
            } else if (SOURCE_VERSION_PARAM.equalsIgnoreCase(key)) {
                setSourceVersion((String) params.get(SOURCE_VERSION_PARAM));
            } else if (FROM_VERSION_PARAM.equalsIgnoreCase(key)) {
                setFromVersion((String) params.get(FROM_VERSION_PARAM));
            } else if (DB_USER_PARAM.equalsIgnoreCase(key)) {
                setDbUser((String) params.get(DB_USER_PARAM));
            } else if (DB_PASSWORD_PARAM.equalsIgnoreCase(key)) {
                setDbPassword((String) params.get(DB_PASSWORD_PARAM));
            } else if (DB_HOSTNAME_PARAM.equalsIgnoreCase(key)) {
                setDbHostname((String) params.get(DB_HOSTNAME_PARAM));
            } else if (DB_PORT_PARAM.equalsIgnoreCase(key)) {
                // A non-numeric port throws NumberFormatException, which main wraps in a
                // SeedDataException.
                setDbPort(new Integer((String) params.get(DB_PORT_PARAM)));
            } else if (DB_SID_PARAM.equalsIgnoreCase(key)) {
                setDbSID((String) params.get(DB_SID_PARAM));
            } else if (SCHEMA_FILENAME_PARAM.equalsIgnoreCase(key)) {
                setSchemaFileName((String) params.get(SCHEMA_FILENAME_PARAM));
            } else if (DELIMETER_PARAM.equalsIgnoreCase(key)) {
            	// Only the first character is used, so "-delimeter ;;" gives ';'. An empty value
            	// throws StringIndexOutOfBoundsException. Because paramMap seeds ",", a
            	// command-line run always resets the shared static delimiter.
            	setCsvDelimeter(((String)params.get(DELIMETER_PARAM)).charAt(0));
            } else if (UPDATE_PARAM.equalsIgnoreCase(key)) {
                if ("true".equals(params.get(UPDATE_PARAM)))
                    setAction(ACTION_UPDATE);
            } else if (EXTRACT_PARAM.equalsIgnoreCase(key)) {
                if ("true".equals(params.get(EXTRACT_PARAM)))
                    setAction(ACTION_EXTRACT);
            } else if (VERIFY_PARAM.equalsIgnoreCase(key)) {
                if ("true".equals(params.get(VERIFY_PARAM)))
                    setAction(ACTION_VERIFY);
            } else if (UPGRADE_PARAM.equalsIgnoreCase(key)) {
                setIsUpgrade(Boolean.parseBoolean((String) params.get(UPGRADE_PARAM)));
            } else if (SERVICE_PACK_PARAM.equalsIgnoreCase(key)) {
                setIsServicePack(Boolean.parseBoolean((String) params.get(SERVICE_PACK_PARAM)));
            } else if (HOTFIX_PARAM.equalsIgnoreCase(key)) {
                setIsHotfix(Boolean.parseBoolean((String) params.get(HOTFIX_PARAM)));
            } else if (OVERRIDE_VERSION_PARAM.equalsIgnoreCase(key)) {
                setOverrideVersion(Boolean.parseBoolean((String) params.get(OVERRIDE_VERSION_PARAM)));
            }

        }
    }

    private static String printUsageMessage() {
        StringBuffer sb = new StringBuffer();
        sb.append(SeedTaskManager.class);
        sb.append("One or more of these parameters is required:\n");
        sb.append(UPDATE_PARAM + "      Trigger update task\n");
        sb.append(VERIFY_PARAM + "      Trigger verify task\n");
        sb.append(EXTRACT_PARAM + "     Trigger extract task\n");

        sb.append("\nThese parameters are required:\n");
        sb.append(MODULE_PARAM + "      The module that contains the tables\n");
        sb.append(SOURCE_PATH_PARAM + "  Path to directory where source files live\n");
        sb.append(DEST_PATH_PARAM + "    Path to directory where output should be saved\n");
        sb.append(SOURCE_VERSION_PARAM + "  Version number of source module\n");
        sb.append(DB_USER_PARAM + "      Username for database logon\n");
        sb.append(DB_PASSWORD_PARAM + "  Password for database logon\n");
        sb.append(DB_HOSTNAME_PARAM + "  Hostname of database server\n");
        sb.append(DB_PORT_PARAM + "      Port for database server\n");
        sb.append(DB_SID_PARAM + "       SID of database\n");
        sb.append(SCHEMA_FILENAME_PARAM + "  name of xml file containing seed data schema\n");

        sb.append("\nThese parameters are optional:\n");
        sb.append(VERBOSE_PARAM + "     Enable verbose mode\n");
        sb.append(DELIMETER_PARAM + "   Delimeter for the CSV files, default is \",\"\n");
        sb.append(SERVICE_PACK_PARAM + "     Enable service pack mode\n");
        sb.append(HOTFIX_PARAM + "     Enable hotfix/fixpack mode\n");
        return sb.toString();
    }

    /**
     * The seed values define both which options exist and which are required. Null means required,
     * and a string means optional with that default.
     */
    protected void initParameterMap() {
        paramMap.put(UPDATE_PARAM, "false");
        paramMap.put(VERIFY_PARAM, "false");
        paramMap.put(EXTRACT_PARAM, "false");
        paramMap.put(VERBOSE_PARAM, "false");
        paramMap.put(OVERRIDE_VERSION_PARAM, "false");
        paramMap.put(UPGRADE_PARAM, "false");
        paramMap.put(SERVICE_PACK_PARAM, "false");
        paramMap.put(HOTFIX_PARAM, "false");
        paramMap.put(DELIMETER_PARAM, ",");
        paramMap.put(MODULE_PARAM, null);
        paramMap.put(SOURCE_PATH_PARAM, null);
        paramMap.put(DEST_PATH_PARAM, null);
        paramMap.put(SOURCE_VERSION_PARAM, null);
        paramMap.put(DB_USER_PARAM, null);
        paramMap.put(DB_PASSWORD_PARAM, null);
        paramMap.put(DB_HOSTNAME_PARAM, null);
        paramMap.put(DB_PORT_PARAM, null);
        paramMap.put(DB_SID_PARAM, null);
        paramMap.put(SCHEMA_FILENAME_PARAM, null);
        paramMap.put(FROM_VERSION_PARAM, null);
    }

    /**
     * Any null value counts as missing. Every option that initParameterMap seeds with null,
     * -fromVersion included, must therefore appear on the command line. Flags and -delimeter have
     * non-null defaults and are optional.
     */
    protected boolean hasErrors(Map<String, Object> paramMap) {
        return paramMap.containsValue(null);
    }

    protected Map<String, Object> getRequiredParameters() {
        Map<String, Object> params = new HashMap<String, Object>();
        // Callers that configure the manager through setters instead of checkRequiredParameters
        // are validated here from the fields. -fromVersion is not part of this check, and the
        // schema file name passes unless it was set to null. A null return makes each do* method
        // throw SeedDataException.
        if (!isErrorChecked) {
            params.put(MODULE_PARAM, getModuleName());
            params.put(SOURCE_PATH_PARAM, getSourcePath());
            params.put(DEST_PATH_PARAM, getDestinationPath());
            params.put(SOURCE_VERSION_PARAM, getSourceVersion());
            params.put(DB_USER_PARAM, getDbUser());
            params.put(DB_PASSWORD_PARAM, getDbPassword());
            params.put(DB_HOSTNAME_PARAM, getDbHostname());
            params.put(DB_PORT_PARAM, getDbPort());
            params.put(DB_SID_PARAM, getDbSID());
            params.put(SCHEMA_FILENAME_PARAM, getSchemaFileName());

            if (hasErrors(params)) {
                return null;
            }

            return params;
        }
        return paramMap;
    }

    /**
     * @return the action
     */
    public String getAction() {
        return action;
    }

    /**
     * @param isErrorChecked
     *                the isErrorChecked to set
     */
    public void setErrorChecked(boolean isErrorChecked) {
        this.isErrorChecked = isErrorChecked;
    }

    /**
     * @return the isUpgrade
     */
    public boolean isUpgrade() {
        return this.isUpgrade;
    }

    /**
     * @param isUpgrade
     *                the isUpgrade to set
     */
    public void setIsUpgrade(boolean isUpgrade) {
        this.isUpgrade = isUpgrade;
    }

    /**
     * @return the isServicePack
     */
    public boolean isServicePack() {
        return this.isServicePack;
    }

    /**
     * @param isServicePack
     *                the isServicePack to set
     */
    public void setIsServicePack(boolean isServicePack) {
        this.isServicePack = isServicePack;
    }

    /**
     * @return the isHotfix
     */
    public boolean isHotfix() {
        return this.isHotfix;
    }

    /**
     * @param isHotfix
     *                the isHotfix to set
     */
    public void setIsHotfix(boolean isHotfix) {
        this.isHotfix = isHotfix;
    }

    /**
     * Main method to run the seed data tool
     *
     * @param args
     * @throws SeedDataException 
     */
    public static void main(String[] args) throws SeedDataException {
        try {
            SeedTaskManager stm = new SeedTaskManager();
            if (!stm.checkRequiredParameters(args)) {
                System.out.println(printUsageMessage());
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < args.length; i++) {
                    // The argument after -dbPassword, matched ignoring case, is masked in both the
                    // log and the exception message.
                    if (i > 0 && DB_PASSWORD_PARAM.equalsIgnoreCase(args[i - 1])) {
                        // keep the database password out of the log
                        sb.append("****, ");
                    } else {
                        sb.append(args[i] + ", ");
                    }
                }
                logger.fatal("The parameters given to SeedTaskManager are not valid.  The parameters were: " + sb.toString());
                throw new SeedDataException("The parameters given to SeedTaskManager are not valid.  The parameters were: " + sb.toString());
            }

            stm.performAction();
        } catch (Exception e) {
            logger.fatal("Operation Failed: ", e);
            throw new SeedDataException(e);
        }
    }

	/**
	 * The count comes from the statistics of the last action run on this instance.
	 */
	public int getMissingForeignKeys() {
		return stats.getMissingForeignKeys();
	}
}
