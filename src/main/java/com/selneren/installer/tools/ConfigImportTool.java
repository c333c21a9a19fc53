/*
 * Command-line tool that loads the CONFIG module from a seed file into the database. After parsing
 * arguments and connecting through the "tool" DbResource, it runs the inherited closeVolumes and
 * markFileCaptureAccountsCloned on the connection and commits. It then passes the resource,
 * configFile and connection to ModuleImport. It exits with status 10, 11 or 12 on connection,
 * preparation or import, and close failures, and it prints the source location only on success.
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
 * Loads configuration data from a seed file.
 */
public class ConfigImportTool extends SeedTool {
	private static final Log log = Logging.getLog(ConfigImportTool.class);

	public static void main(String[] args) {
		ConfigImportTool tool = new ConfigImportTool();
		tool.doImport(args);
	}

	public void doImport(String[] args) {
		parseConfigArguments(args);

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
			closeVolumes(conn);

			log.info("Disabling cloned File Capture Email Accounts.");
			markFileCaptureAccountsCloned(conn);
			// the import writes the tables on a connection of its own
			conn.commit();

			// This runs only after the commit above, so the preparatory changes are already
			// committed when the import starts.
			ModuleImport m = new ModuleImport(resource, configFile, "CONFIG");
			m.doModuleImport(conn);
		} catch (Exception e) {
			String error = new StringBuffer("Unable to import ").append("CONFIG")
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

		String msg = new StringBuffer("Data for ").append("CONFIG")
			.append(" module imported from the following location:\n [").append(configFile).append("]").toString();

		System.out.println(msg);
		log.info(msg);
	}
}
