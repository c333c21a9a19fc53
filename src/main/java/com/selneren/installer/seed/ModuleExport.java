/*
 * Exports one module's seed data from a database into a zip file. The constructor copies the
 * connection settings from a DbResource into the inherited SeedTaskManager setters and selects the
 * extract action. doModuleExport builds a temp directory beside the target file and writes the
 * database's table map into a module subdirectory. It then runs the action with that subdirectory
 * as both source and destination, zips the temp tree into the export file, and removes the temp
 * tree.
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

import org.jdom.JDOMException;

public class ModuleExport extends SeedTaskManager {

    private static final Log logger = Logging.getLog(ModuleExport.class);
    private String exportFileName;
    private String moduleName;

    public ModuleExport(DbResource resource, String exportFileName, String moduleName) {
        this.exportFileName = exportFileName;
        this.moduleName = moduleName;
        setDbUser(resource.getUsername());
        setDbPassword(resource.getPassword());
        setDbHostname(resource.getHost());
        setDbPort(new Integer(resource.getPort()));
        setDbSID(resource.getDatabase());
        setModuleName(moduleName);
        setAction("extract");
    }

    public void doModuleExport(Connection conn) throws JDOMException, IOException, SQLException, SeedDataException, CommonException {

        File exportFile = new File(exportFileName);
        // Temporary working directory next to the export file; zipped and removed at the end
        File seedDataDir = new File(exportFile.getParentFile(), exportFile.getName() + ".tmp");

        // An existing temp directory aborts the export rather than letting its contents end up in
        // the zip.
        if (seedDataDir.exists()) {
            throw new SeedDataException("Could not create temp directory: "
                    + seedDataDir.getAbsolutePath()
                    + ".  Directory already exists.");
        }

        // mkdir creates only the last path level, so the export file's parent directory must
        // already exist.
        if (!seedDataDir.mkdir()) {
            throw new SeedDataException("Could not create temp directory: "
                    + seedDataDir.getAbsolutePath());
        }

        File moduleDir = new File(seedDataDir, moduleName);
        if (!moduleDir.mkdir()) {
            throw new SeedDataException("Could not create temp sub-directory: "
                    + moduleDir.getAbsolutePath());
        }

        setDestinationPath(moduleDir);
        setSourcePath(moduleDir);

        logger.info("Processing module (" + moduleName + ")");

        // Elements 2 to 4 are cast to Double and truncated. Any other type there throws
        // ClassCastException. For example, 2.0, 1.0 and 7.0 give "2.1.7".
        DataType[] ver = getCurrentSchemaVersion(conn);
        // component name, populated, major, minor and patch version: the schema version is major.minor.patch
        String version = ((Double) ver[2].getData()).intValue() + "." + ((Double) ver[3].getData()).intValue() + "."
                + ((Double) ver[4].getData()).intValue();
        setFromVersion(version);
        setSourceVersion(version);

        String tabMap = ModuleTableMap.getTableMapFromDatabase(conn);
        // schemaFileName comes from SeedTaskManager.
        File tableMapFile = new File(moduleDir, schemaFileName);

        FileUtils.writeToFile(tabMap, tableMapFile);

        // Must run after both paths and versions are set, since the action uses them.
        performAction();

        try {
            // The table map is deleted before zipping. A failed delete is only logged, and the
            // export goes on.
            FileUtils.deleteFileOrDirectory(tableMapFile);
        } catch (CommonException e) {
            logger.warn(e);
        }

        FileUtils.zipDirectory(seedDataDir, exportFile);

        // Cleanup failure is logged rather than thrown, because the zip has already been written.
        try {
            FileUtils.deleteFileOrDirectory(seedDataDir);
        } catch (CommonException e) {
            logger.warn(e);
        }
    }
}
