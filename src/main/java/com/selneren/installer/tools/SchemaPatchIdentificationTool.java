/*
 * Walks the modules of an installer image and records the schema patches their scripts contain.
 * identifyPatches loads the image description into an InstallerImage and then opens a connection
 * and builds a PatchApplicator. It visits modules in ModuleHelper's order for moduleList. Only
 * modules whose ModuleInstance action is "upgrade" are processed, plus the installer module, whose
 * scripts run through bootstrapModule before its patches are recorded. The protected factory
 * methods let subclasses replace the image description, property file, connection and applicator.
 */
package com.selneren.installer.tools;

import com.selneren.common.ModuleHelper;
import com.selneren.common.db.ScriptRunner;
import com.selneren.common.db.model.compare.PatchApplicator;
import com.selneren.common.db.resource.DbResource;
import com.selneren.common.db.sizing.SQLSizingVariables;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.InstallerImage;
import com.selneren.installer.InstallerImageLoader;
import com.selneren.installer.InstallerInstance;
import com.selneren.installer.InstallerProperties;
import com.selneren.installer.InstallerUtilities;
import com.selneren.installer.Interview;
import com.selneren.installer.ModuleInstance;
import com.selneren.installer.TargetRegistryManager;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Records patches that exist in the module scripts so as to assist future
 * schema upgrades.
 */
public class SchemaPatchIdentificationTool {
	private static final Log log = Logging.getLog(SchemaPatchIdentificationTool.class);
	/**
	 * The constructor replaces this default; the value names the DbResource to connect with and
	 * prefixes the tablespace and indexspace keys read in bootstrapModule.
	 */
	private String dbResource = "tool";
	private boolean useAllModules;
	private String installProperties;
	private String installImageDirectory;
	private String installImageDescription;
	private Map dbProperties;
	private Map targetRegistryProperties;
	private Interview currentInterview;
	private InstallerInstance installerInstance;
	Pattern pattern = Pattern.compile(",");
	/**
	 * This stays "all" unless the constructor recognizes the resource name.
	 */
	private String moduleList = "all";

	public SchemaPatchIdentificationTool(InstallerInstance installerInstance,
		String installImageDir, String dbResource, Map properties, Map targetRegistryProperties,
		Interview currentInterview)
	{
		installImageDescription = InstallerProperties.INSTALLER_DEAULT_SCRIPT_FILE_PROP;
		dbProperties = new HashMap();
		this.installerInstance = installerInstance;
		this.dbResource = dbResource;
		// The caller's properties are copied into a new map, so later changes to either map do not
		// affect the other.
		dbProperties.putAll(properties);
		installProperties = InstallerProperties.getInstallPropertyFileName();
		installImageDirectory = installImageDir;
		this.targetRegistryProperties = targetRegistryProperties;
		this.currentInterview = currentInterview;

		// "AnalyticsDBConn" selects "advisor", "MarkViewDBConn" selects "markview", and any other
		// resource name keeps "all".
		if ("AnalyticsDBConn".equals(dbResource)) {
			moduleList = "advisor";
		} else if ("MarkViewDBConn".equals(dbResource)) {
			moduleList = "markview";
		}
	}

	/**
	 * Run through schema and record schema patches as objects
	 * from patch scripts are added.
	 *
	 * @param targetRegistryManager registry that tracks in-progress modules
	 * @throws InstallerException if the image script cannot be loaded or the database analysis fails
	 */
	public void identifyPatches(TargetRegistryManager targetRegistryManager) throws InstallerException {
		Connection conn = null;

		InstallerImage ii = new InstallerImage();

		try {
			// The install property file is set only when no target registry properties were passed
			// in.
			if (targetRegistryProperties == null) {
				InstallerProperties.setInstallPropertyFile(getInstallPropertyFile());
			}
			// This is a static assignment, and the location paths built below are prefixed with
			// InstallerImage.getImageLocation().
			InstallerImage.imageLocation = installImageDirectory;
			new InstallerImageLoader(ii).load(getImageDescription());
		} catch (Exception e) {
			log.fatal("Unable to lookup image script due to the following error.", e);
			throw new InstallerException("The schema patch identification " +
				"tool has failed because it was unable to lookup the image script.", e);
		}

		try {
			conn = createConnection();
			PatchApplicator pa = createPatchApplier(conn);

			Map allModules = InstallerUtilities.getModuleInstanceMap(installerInstance.getModuleInstances());
			String moduleName;
			for (Iterator it = ModuleHelper.getModuleOrder(moduleList).iterator(); it.hasNext();) {
				moduleName = (String) it.next();

				Iterator moduleLocations = moduleLocationIterator(moduleName, ii);
				ModuleInstance mi = (ModuleInstance)allModules.get(moduleName);
				// A module counts as installed only when a ModuleInstance exists and its action is
				// "upgrade"; a missing instance or any other action leaves it false.
				boolean moduleInstalled = (mi != null) && mi.getAction().equals("upgrade");
				if (!moduleInstalled) {
					// bootstrap the installer schema if not already installed.
					if (moduleName.equals("installer")) {
						;
					} else {
						// Every other module that is not being upgraded is skipped, so only
						// "installer" reaches the location loop without an upgrade action.
						continue;
					}
				}

				if (moduleInstalled) {
					if (currentInterview != null) {
						currentInterview.sendToConsole("Recording schema patches for module " + moduleName);
					}
				}

				while (moduleLocations.hasNext()) {
					String location = (String) moduleLocations.next();
					// For example, image location "/img", location "mods" and module "core" give
					// the schema root "/img/mods/core-db" when the separator is "/".
					location = InstallerImage.getImageLocation() + File.separator + location;
					String schemaRoot = location
						+ File.separator
						+ moduleName
						+ "-db";

					if (moduleName.equals("installer")) {
						// The installer module is marked in progress and bootstrapped on each of
						// its locations before its patches are recorded.
						targetRegistryManager.addInProgressModule(moduleName, "bootstrap");
						bootstrapModule(conn, moduleName, moduleInstalled, schemaRoot);
					}

					log.info("[" + moduleName + "] Recording patches from [" + location + "] for module.");
					pa.applyPatches(moduleName, schemaRoot);
				}
			}

			// This is reached only when every module has finished; an exception skips it and
			// leaves the "installer" entry in progress.
			targetRegistryManager.removeInProgressModule("installer");
		} catch (Exception e) {
			throw new InstallerException("Error encountered while analyzing database.", e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					// Close failures are logged at debug level and swallowed, so they never
					// replace an exception thrown above.
					log.debug("Ignoring exception while closing connection");
				}
			}
		}
	}

	protected String getImageDescription() {
		log.info("Using [" + installImageDescription + "] as the installer image description.");
		return installImageDescription;
	}

	/**
	 * Get target database connection.
	 */
	protected Connection createConnection() {
		DbResource dbr = DbResource.createDbResource(dbResource, dbProperties);
		return dbr.createConnection();
	}

	protected String getInstallPropertyFile() {
		log.info("Using [" + installProperties + "] to seed tool.");
		return installProperties;
	}

	protected PatchApplicator createPatchApplier(Connection conn) {
		return new PatchApplicator(conn);
	}

	protected void bootstrapModule(final Connection conn, String moduleName, boolean isUpgrade, String schemaRoot) {
		String doing = isUpgrade ? "(upgrading)" : "(installing)";
		log.info("Bootstrapping " + moduleName + " module " + doing);

		ScriptRunner runner = ScriptRunner.getInstance(moduleName, isUpgrade, new File(schemaRoot), "script-order.properties");

		// Don't need to perform an object update, just need to record schema.
		runner.disableObjectUpdate();

		// Sizing values come from keys built from the resource name, for example "tool.tablespace"
		// and "tool.indexspace" for the "tool" resource; a missing key yields null.
		runner.run(conn, new SQLSizingVariables(
			(String) dbProperties.get(
				dbResource + ".tablespace"),
			(String) dbProperties.get(
				dbResource + ".indexspace")).VARIABLES);
	}

	protected Iterator moduleLocationIterator(String moduleId, InstallerImage ii)
	{
		Map moduleLocations = ii.getModuleLocations(moduleId);

		// An empty map is logged and its empty values iterator returned, so the caller's location
		// loop does not run for that module.
		if (!moduleLocations.isEmpty()) {
			// Use only the first location unless all modules are requested.
			if (!useAllModules) {
				return removeTrailingModuleLocations(moduleLocations);
			}
		} else {
			log.info("[" + moduleId + "] No modules located on install image for module.");
		}

		return moduleLocations.values().iterator();
	}

	/**
	 * Iterates over only the first module location in the map.
	 *
	 * @param moduleLocations module locations map.
	 * @return iterator yielding at most one location.
	 */
	private Iterator removeTrailingModuleLocations(final Map moduleLocations) {
		// count caps this iterator at one element: after the first next() hasNext turns false, so
		// only the first entry in the map's iteration order is yielded.
		return new Iterator() {
			int count = 0;
			Iterator i = moduleLocations.entrySet().iterator();

			public boolean hasNext() {
				return i.hasNext() && count < 1;
			}

			public Object next() {
				count++;
				return ((Map.Entry) i.next()).getValue();
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	protected String getModuleList() {
		return moduleList;
	}
}
