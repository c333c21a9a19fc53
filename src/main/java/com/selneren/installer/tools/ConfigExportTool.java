/*
 * Command-line tool that prepares the CONFIG module and writes it to a seed file. doExport first
 * parses arguments, then opens a connection from the "tool" DbResource. It runs a fixed series of
 * updateModuleName calls, each naming a table, the CONFIG module and an optional where clause, and
 * commits them. It then hands the resource, configFile and connection to ModuleExport. It exits
 * with status 10 on a connection failure, 11 on an update or export failure and 12 on a close
 * failure, and prints and logs the target location only when none of these occurred.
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
 * A tool for dumping the CONFIG module into an installer module seed
 * file, suitable to include with an install dataset.
 */
public class ConfigExportTool extends SeedTool {
	private static final Log log = Logging.getLog(ConfigExportTool.class);

	public static void main(String[] args) {
		ConfigExportTool tool = new ConfigExportTool();
		tool.doExport(args);
	}

	/**
	 * parseConfigArguments must run first because dbProperties and configFile, read below, are
	 * inherited fields this class never assigns itself.
	 */
	public void doExport(String[] args) {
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
			// An empty where clause applies no filter, so each of these tables is passed whole;
			// the menu item table is limited to rows with item_type 'URL'.
			updateModuleName(conn, "MV_VOLUME", "CONFIG", "");
			updateModuleName(conn, "MV_VOLUME_PATH", "CONFIG", "");
			updateModuleName(conn, "MVT_MVHOME_MENU_ITEM", "CONFIG", "where item_type='URL'");
			updateModuleName(conn, "MV_EXPORT_QUEUE_ASSIGNMENT", "CONFIG", "");
			updateModuleName(conn, "MVCN_EXPORT_CONFIG", "CONFIG", "");

			// System preferences match by two definition names, by the first five characters being
			// 'MVFC_' (so 'MVFC_ABC' matches but 'XMVFC_ABC' does not) or by three URL domains;
			// the group and user clauses below drop the prefix test.
			updateModuleName(conn, "MV_SYSTEM_PREFERENCE", "CONFIG",
					"where preference_id in (select p.preference_id " +
					"from mv_preference_definition p, mv_preference_domain d " +
					"where d.preference_domain_id = p.preference_domain_id and " +
					"(p.preference_name in ('MVT_WEB_STARTUP_URL','MVT_TEST_EMAIL_ADDRESS') or " +
					"substr(p.preference_name,1,5) = 'MVFC_' or " +
					"d.preference_domain_name in ('LEGACY_URL','GENERIC_URL_DISALLOW_NULL','GENERIC_URL_ALLOW_NULL')))");

			updateModuleName(conn, "MV_GROUP_PREFERENCE", "CONFIG",
					"where preference_id in (select p.preference_id " +
					"from mv_preference_definition p, mv_preference_domain d " +
					"where d.preference_domain_id = p.preference_domain_id and " +
					"(p.preference_name in ('MVT_WEB_STARTUP_URL','MVT_TEST_EMAIL_ADDRESS') or " +
					"d.preference_domain_name in ('LEGACY_URL','GENERIC_URL_DISALLOW_NULL','GENERIC_URL_ALLOW_NULL')))");

			updateModuleName(conn, "MV_USER_PREFERENCE", "CONFIG",
					"where preference_id in (select p.preference_id " +
					"from mv_preference_definition p, mv_preference_domain d " +
					"where d.preference_domain_id = p.preference_domain_id and " +
					"(p.preference_name in ('MVT_WEB_STARTUP_URL','MVT_TEST_EMAIL_ADDRESS') or " +
					"d.preference_domain_name in ('LEGACY_URL','GENERIC_URL_DISALLOW_NULL','GENERIC_URL_ALLOW_NULL')))");

			// The SF tables match by substring instead, so any definition whose name contains URL
			// or LINK anywhere, such as 'HELP_LINK', is selected.
			updateModuleName(conn, "SF_SYSTEM_PREFERENCE", "CONFIG",
					"where preference_id in (select p.preference_id " +
					"from sf_preference_definition p " +
					"where p.preference_name like '%URL%' or p.preference_name like '%LINK%')");

			updateModuleName(conn, "SF_ROLE_PREFERENCE", "CONFIG",
					"where preference_id in (select p.preference_id " +
					"from sf_preference_definition p " +
					"where p.preference_name like '%URL%' or p.preference_name like '%LINK%')");

			updateModuleName(conn, "SF_USER_PREFERENCE", "CONFIG",
					"where preference_id in (select p.preference_id " +
					"from sf_preference_definition p " +
					"where p.preference_name like '%URL%' or p.preference_name like '%LINK%')");

			// the export reads the tables on a connection of its own
			conn.commit();
			ModuleExport m = new ModuleExport(resource, configFile,
				"CONFIG");
			m.doModuleExport(conn);
		} catch (Exception e) {
			// The exception's toString is appended, so the cause reaches the console as well as
			// the fatal log entry.
			String error = new StringBuffer("Unable to export ").append("CONFIG")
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
				// A close failure ends the run with status 12 by calling System.exit directly.
				System.exit(12);
			}
		}

		String msg = new StringBuffer("Data for ").append("CONFIG")
			.append(" module exported to the following location:\n [")
			.append(configFile).append("]").toString();

		System.out.println(msg);
		log.info(msg);
	}
}
