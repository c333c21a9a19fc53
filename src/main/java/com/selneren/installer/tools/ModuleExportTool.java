/*
 * Command-line tool that exports the data of one module, named by the arguments, into a seed file.
 * It parses module arguments, opens a connection from the "tool" DbResource and lets ModuleExport
 * write moduleName to seedFile over that connection. Exit status 10 marks a connection failure, 11
 * an export failure and 12 a close failure; otherwise the location is printed and logged.
 */
package com.selneren.installer.tools;

import com.selneren.common.db.SchemaException;
import com.selneren.common.db.resource.DbResource;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.seed.ModuleExport;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Module data exporter.
 */
public class ModuleExportTool extends SeedTool {
	private static final Log log = Logging.getLog(ModuleExportTool.class);

	/**
	 * Installer Export Tool
	 *
	 * @param args command line args.
	 */
	public static void main(String[] args) {
		ModuleExportTool tool = new ModuleExportTool();
		tool.doExport(args);
	}

	/**
	 * Helper for main().
	 *
	 * @param args command line arguments.
	 */
	public void doExport(String[] args) {
		// This must come first because moduleName, seedFile and dbProperties are inherited fields
		// read below that this class never assigns.
		parseModuleArguments(args);

		Connection conn = null;
		DbResource resource = null;

		try {
			resource = DbResource.createDbResource("tool", dbProperties);
			conn = resource.createConnection();
		} catch (SchemaException se) {
			System.out.println(se);
			log.info(se.toString(), se);
			terminate(10);
		}

		try {
			// Unlike the CONFIG tool, no rows are updated or committed before the export, so the
			// module is written as it stands.
			ModuleExport m = new ModuleExport(resource, seedFile, moduleName);
			m.doModuleExport(conn);
		} catch (Exception e) {
			String error = new StringBuffer("Unable to export ").append(moduleName)
				.append(" module:\n").append(e).toString();

			System.out.println(error);
			log.fatal(error, e);
			terminate(11);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				log.warn("Closing database connection resulted in following error:\n", e);
				terminate(12);
			}
		}

		String msg = new StringBuffer("Data for ").append(moduleName)
			.append(" module exported to the following location:\n [")
			.append(seedFile).append("]").toString();

		System.out.println(msg);
		log.info(msg);
	}
}
