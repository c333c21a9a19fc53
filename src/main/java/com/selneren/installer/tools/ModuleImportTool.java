/*
 * Command-line tool that imports one module's data, named by the arguments, from a seed file. It
 * parses module arguments, opens a connection from the "tool" DbResource and lets ModuleImport
 * load seedFile into moduleName over that connection. It exits with status 10 on a connection
 * failure, 11 on an import failure and 12 on a close failure; otherwise it prints and logs the
 * source location.
 */
package com.selneren.installer.tools;

import com.selneren.common.db.SchemaException;
import com.selneren.common.db.resource.DbResource;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.seed.ModuleImport;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Module data importer.
 */
public class ModuleImportTool extends SeedTool {
	private static final Log log = Logging.getLog(ModuleImportTool.class);

	/**
	 * Installer Import Data Tool
	 *
	 * @param args command line args.
	 */
	public static void main(String[] args) {
		ModuleImportTool tool = new ModuleImportTool();
		tool.doImport(args);
	}

	/**
	 * Helper for main().
	 *
	 * @param args command line arguments.
	 */
	public void doImport(String[] args) {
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
			// No preparatory statements run here, so nothing is committed before ModuleImport
			// receives the connection.
			ModuleImport m = new ModuleImport(resource, seedFile, moduleName);
			m.doModuleImport(conn);
		} catch (Exception e) {
			String error = new StringBuffer("Unable to import ").append(moduleName)
				.append(" module:\n").append(e).toString();

			System.out.println(error);
			log.fatal(error, e);

			terminate(11);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException sqle) {
				log.warn("Closing database connection resulted in following error.", sqle);
				terminate(12);
			}
		}

		String msg = new StringBuffer("Data for ").append(moduleName)
			.append(" module imported from the following location:\n [").append(seedFile).append("]").toString();

		System.out.println(msg);
		log.info(msg);
	}
}
