/*
 * Serves as the shared base for the seed-data Ant tasks, turning configuration into a map of
 * dash-prefixed keys such as "-dbUser" for SeedTaskManager. Values come either from project
 * properties keyed by resourceId or from individual task attributes. A subclass's execute must
 * first assign stm and params, then call setParams. After that it may call doFromVersion and
 * doVersionOverride, which write into the same map and, for the from version, into stm. Only then
 * is the map handed to stm.
 */
package com.selneren.installer.ant;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.seed.SeedDataUtil;
import com.selneren.installer.seed.SeedTaskManager;

import java.io.File;
import java.util.Map;

import org.apache.tools.ant.Task;

public abstract class SeedDataTask extends Task {

	/** The Log associated with this component. */
	private static final Log logger = Logging.getLog(SeedDataVerify.class);
	protected String dbUser;
	protected String dbPassword;
	protected String dbHostname;
	protected String dbPort;
	protected String dbSID;
	protected String module;
	protected String sourceVersion;
	protected File sourcePath;
	protected File destinationPath;
	protected String schemaFileName;
	protected String verbose;
	protected String resourceId;
	protected String overrideVersion;
	protected String fromVersion;
    /**
     * These flags default to false; servicePack and hotfix are always copied into params as "true"
     * or "false", while isUpgrade is read only by subclasses.
     */
    protected boolean isUpgrade = false;
    protected boolean servicePack = false;
    protected boolean hotfix = false;

	/**
	 * Both stm and params stay null until a subclass's execute creates them, and every helper
	 * below dereferences them.
	 */
	protected SeedTaskManager stm;
	protected Map<String, Object> params;

	protected void setParams(Map<String, Object> params,
			Map<String, String> p) {
		// In resourceId mode every key is written even when the property is missing, which stores
		// a null value. This mode never sets -schemaFileName.
		if (resourceId != null) {

			logger.debug("dbUser : " + p.get(resourceId + ".user"));
			params.put("-dbUser", p.get(resourceId + ".user"));

			// The password value is masked in the log but stored in params unmasked.
			logger.debug("dbPassword : ******** ");
			params.put("-dbPassword", p.get(resourceId + ".password"));

			logger.debug("dbHostname : " + p.get(resourceId + ".host"));
			params.put("-dbHostname", p.get(resourceId + ".host"));

			logger.debug("dbSID : " + p.get(resourceId + ".sid"));
			params.put("-dbSID", p.get(resourceId + ".sid"));

			logger.debug("dbPort : " + p.get(resourceId + ".port"));
			params.put("-dbPort", p.get(resourceId + ".port"));

			logger.debug("module : " + p.get("Module.name"));
			params.put("-module", p.get("Module.name"));

			logger.debug("sourceVersion : " + p.get("Module.version"));
			params.put("-sourceVersion", p.get("Module.version"));

			// Both the source and destination locations are derived by SeedDataUtil from the whole
			// property map rather than from a single property.
			String sourceLocation = SeedDataUtil.generateSeedPath(p);
			logger.debug("sourcePath : " + sourceLocation);
			params.put("-sourcePath", sourceLocation);

			String installLocation = SeedDataUtil.generateDestinationDir(p);
			logger.debug("destinationPath : " + installLocation);
			params.put("-destPath", installLocation);
			
			logger.debug("verbose :" + verbose);
			params.put("-verbose", verbose);
			
			// the from version itself is set in doFromVersion
			logger.debug("fromVersion : " + p.get("Module.installedVersion"));

		} else {
			// In attribute mode, only attributes that were set are copied. The exceptions are
			// schemaFileName and verbose, which are always written even if null.
			if (dbUser != null) {
				logger.debug("dbUser : " + dbUser);
				params.put("-dbUser", dbUser);
			}
			if (dbPassword != null) {
				logger.debug("dbPassword : ******** ");
				params.put("-dbPassword", dbPassword);
			}
			if (dbHostname != null) {
				logger.debug("dbHostname : " + dbHostname);
				params.put("-dbHostname", dbHostname);
			}
			if (dbPort != null) {
				logger.debug("dbPort : " + dbPort);
				params.put("-dbPort", dbPort);
			}
			if (dbSID != null) {
				logger.debug("dbSID : " + dbSID);
				params.put("-dbSID", dbSID);
			}
			if (module != null) {
				logger.debug("module : " + module);
				params.put("-module", module);
			}
			if (sourceVersion != null) {
				logger.debug("sourceVersion : " + sourceVersion);
				params.put("-sourceVersion", sourceVersion);
			}
			if (sourcePath != null) {
				logger.debug("sourcePath : " + sourcePath);
				params.put("-sourcePath", sourcePath.getPath());
			}
			if (destinationPath != null) {
				logger.debug("destinationPath : " + destinationPath);
				params.put("-destPath", destinationPath.getPath());
			}
			logger.debug("schemaFileName : " + schemaFileName);
			params.put("-schemaFileName", schemaFileName);

			logger.debug("verbose :" + verbose);
			params.put("-verbose", verbose);
		}
    // Both modes end here, storing the boolean flags as strings via String.valueOf.
    logger.debug("servicePack : " + servicePack);
		params.put("-servicePack", String.valueOf(servicePack));

    logger.debug("hotfix : " + hotfix);
		params.put("-hotfix", String.valueOf(hotfix));
	}
	
	/**
	 * If resourceId is set, Module.installedVersion is used even when it is absent (null).
	 * Otherwise the fromVersion attribute is used only if set. If neither applies, neither params
	 * nor stm is touched.
	 */
	protected void doFromVersion(Map<String, String> p){
	if (resourceId != null) {
		params.put("-fromVersion", p.get("Module.installedVersion"));
		stm.setFromVersion(p.get("Module.installedVersion"));
	} else if (fromVersion != null) {
			logger.debug("fromVersion : " + fromVersion);
			params.put("-fromVersion", fromVersion);
			stm.setFromVersion(fromVersion);
		}
	}

	/**
	 * Any value other than a case-insensitive "true" or "false" becomes "false": "TRUE" stays
	 * "TRUE", while "yes" or null become "false". The field itself is overwritten, so the
	 * normalised value remains if the same task instance runs again.
	 */
	protected void doVersionOverride() {
		// The following code is a work-around to allow the extracted
        // data to be compared against a different version of the
        // seed data. The use-case it is for is to compare installed
         // data for a service or hot fix to the installed version
         // of the data.
		if (overrideVersion == null || 
		    !(overrideVersion.equalsIgnoreCase("true") || 
		    		overrideVersion.equalsIgnoreCase("false"))) {
			overrideVersion = "false";
		}
		logger.debug("override version : " + overrideVersion);
		params.put("-overrideVersion", overrideVersion);
	}

	public void setDbUser(String dbUser) {
		this.dbUser = dbUser;
	}

	public void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}

	public void setDbHostname(String dbHostname) {
		this.dbHostname = dbHostname;
	}

	public void setDbPort(String dbPort) {
		this.dbPort = dbPort;
	}

	public void setDbSID(String dbSID) {
		this.dbSID = dbSID;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public void setSourceVersion(String sourceVersion) {
		this.sourceVersion = sourceVersion;
	}

	/**
	 * Ant resolves a relative path given to a File setter against the project base directory.
	 */
	public void setSourcePath(File sourcePath) {
		this.sourcePath = sourcePath;
	}

	public void setDestinationPath(File destinationPath) {
		this.destinationPath = destinationPath;
	}

	public void setSchemaFileName(String schemaFileName) {
		this.schemaFileName = schemaFileName;
	}

	public void setVerbose(String verbose) {
		this.verbose = verbose;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public void setOverrideVersion(String overrideVersion) {
		this.overrideVersion = overrideVersion;
	}

	public void setFromVersion(String fromVersion) {
		this.fromVersion = fromVersion;
	}
 
	/**
	 * Ant derives attribute names from setter names, so these three setters are configured as
	 * isUpgrade, isServicePack and isHotfix. Ant converts values like "true", "yes" or "on" to
	 * true.
	 */
	public void setIsUpgrade(boolean isUpgrade){
		this.isUpgrade = isUpgrade;
	}

	public void setIsServicePack(boolean isServicePack) {
		this.servicePack = isServicePack;
	}
	
	public void setIsHotfix(boolean isHotfix) {
		this.hotfix = isHotfix;
	}
	
}
