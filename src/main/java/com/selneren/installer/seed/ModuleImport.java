/*
 * Imports one module's seed data from a zip file into a database. The constructor copies the
 * connection settings from a DbResource into SeedTaskManager and selects the update action.
 * doModuleImport reads the schema version, unpacks the archive into a temp directory beside it,
 * and requires a subdirectory named after the module. It then writes the database's table map into
 * that subdirectory and runs the action with it as both source and destination. Finally it deletes
 * the temp tree.
 */
package com.selneren.installer.seed;

import com.selneren.common.db.resource.DbResource;
import com.selneren.common.exception.CommonException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.FileUtils;
import com.selneren.installer.seed.data.DataType;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.zip.ZipFile;

import org.jdom.JDOMException;

public class ModuleImport extends SeedTaskManager {

    private static final Log logger = Logging.getLog(ModuleImport.class);
    private String importFileName;
    private String moduleName;

    public ModuleImport(DbResource resource, String importFileName, String moduleName) {

        this.importFileName = importFileName;
        this.moduleName = moduleName;
        setDbUser(resource.getUsername());
        setDbPassword(resource.getPassword());
        setDbHostname(resource.getHost());
        setDbPort(Integer.valueOf(resource.getPort()));
        setDbSID(resource.getDatabase());
        setModuleName(moduleName);
        setAction("update");
    }

    public void doModuleImport(Connection conn) throws JDOMException, IOException, SQLException, SeedDataException {

        File importFile = new File(importFileName);
        logger.info("Importing file: " + importFile.getAbsolutePath());

        // Temporary working directory next to the import file; removed at the end
        File seedDataDir = new File(importFile.getParentFile(), importFile.getName() + ".tmp");

        // An existing temp directory aborts the import, so leftovers are never mixed with the new
        // archive's contents.
        if (seedDataDir.exists()) {
            throw new SeedDataException("Could not create temp directory: "
                    + seedDataDir.getAbsolutePath()
                    + ".  Directory already exists.");
        }

        logger.info("Creating temp directory: " + seedDataDir.getAbsolutePath());
        // mkdir creates only the last level, so the import file's parent directory must exist.
        if (!seedDataDir.mkdir()) {
            throw new SeedDataException("Could not create temp directory: "
                    + seedDataDir.getAbsolutePath());
        }

        logger.info("Processing module (" + moduleName + ")");

        // Elements 2 to 4 are cast to Double and truncated: 3.0, 0.0 and 12.0 give "3.0.12".
        DataType[] ver = getCurrentSchemaVersion(conn);
        // component name, populated, major, minor and patch version: the schema version is major.minor.patch
        String version = ((Double) ver[2].getData()).intValue() + "." + ((Double) ver[3].getData()).intValue() + "."
                + ((Double) ver[4].getData()).intValue();
        setFromVersion(version);
        setSourceVersion(version);

        // Opening the ZipFile throws IOException if the file is missing or not a valid zip.
        FileUtils.unZipFile(seedDataDir, new ZipFile(importFile));
        File moduleDir = new File(seedDataDir, moduleName);

        logger.info("Checking for temp sub-directory: " + moduleDir.getAbsolutePath());
        // The archive must unpack to a folder named exactly after the module, so a zip of a
        // different module fails here.
        if (!moduleDir.exists()) {
            throw new SeedDataException("Temp module sub-directory does not exist: "
                    + moduleDir.getAbsolutePath());
        }

        // Write the table map from the database so the import has a schema file
        String tabMap = ModuleTableMap.getTableMapFromDatabase(conn);
        File tableMapFile = new File(moduleDir, schemaFileName);

        FileUtils.writeToFile(tabMap, tableMapFile);

        // Both paths point at the unpacked module folder before performAction reads them.
        setDestinationPath(moduleDir);
        setSourcePath(moduleDir);

        performAction();

        try {
            // Unlike export, the table map is not deleted separately, because removing the temp
            // tree covers it. A failure is only logged.
            FileUtils.deleteFileOrDirectory(seedDataDir);
        } catch (CommonException e) {
            logger.warn(e);
        }
    }
}
