package com.selneren.installer.ant;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.seed.SeedDataException;
import com.selneren.installer.seed.SeedTaskManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.jdom.JDOMException;

/**
 * An Ant Task to perform a data update for Installed WP objects. A
 * Seed WP Object is updated using the data from the corresponding DataFile
 * for the Module. Any Data that exists in the DataFile but does not exist
 * in WP/Schema is persisted. Data from the DataFile is verified against
 * the instance bindings, if present, in WP/Schema. Failures to match instance
 * bindings create warnings and data is not persisted in that case. Data that
 * exists in the WP/Schema but not in the DataFile is left unchanged.
 * A mapping for all the seed objects is defined in the StructureFile.
 * 
 */
public class SeedDataUpdate extends SeedDataTask {

	/**
	 * The Log associated with this component.
	 */
	private static final Log logger = Logging.getLog(SeedDataUpdate.class);

	/**
	 * The order matters: parameters first, then the from version, then the override, the upgrade
	 * flag, pushing params to the manager, the hotfix fallback, and finally the update.
	 */
	public void execute() throws BuildException {
		// instantiate a new SeedTaskManager
		stm = getSeedTaskManager();
		// instantiate a HashMap to hold parameters
		params = new HashMap<String, Object>();
		try {
			// access project properties
			Map<String, String> p = getProperties();

			setParams(params, p);
			doFromVersion(p);

			// The following code is a work-around to allow the extracted
			// data to be compared against a different version of the
			// seed data. The use-case it is for is to compare installed
			// data for a service or hot fix to the installed version
			// of the data.
			String tmpOverride = stm.getOverrideVersion();
			doVersionOverride();

      // The upgrade flag goes to the manager directly, not through params.
      stm.setIsUpgrade(isUpgrade);
      logger.info("The isUpgrade flag is set to " + isUpgrade);

			// set parameters and do the data update
			stm.setParameters(params);
			// For a hotfix with an empty from version, Module.version is used instead.
			// getFromVersion must not return null here.
			if(stm.isHotfix() && stm.getFromVersion().isEmpty()){
				String verFromProp = p.get("Module.version");
				stm.setFromVersion(verFromProp);
			}
			stm.doUpdate();

      // Missing foreign keys do not fail the task. Rows are skipped and only reported through
      // Ant's log, with the count appended in brackets.
      int numberMissingForeignKeys = stm.getMissingForeignKeys();
      if (stm.getMissingForeignKeys() > 0) {
        // log a message if any foreign keys were missing
          log("Because some dependent data was missing from the database, "
              + "{0} rows were not updated. Search the installer log files "
              + "for messages containing 'Foreign key seed data "
              + "missing for table' to determine which tables could not be "
              + "updated. Contact your MarkView System Consultant "
              + "to determine if the data was removed as part of a "
              + "customization and, if necessary, for information about "
              + "what to do next." + "[" + numberMissingForeignKeys + "]" );
        }

			// Restores the override value the manager held before this run.
			logger.debug("override version : " + tmpOverride);
			// set back original value for the override Version string
			params.put("-overrideVersion", tmpOverride);
			stm.setParameters(params);

		} catch (SeedDataException sde) {
			logger.fatal("Data Seed Task Failed: ", sde);
			throw new BuildException("Data Seed Task Failed: " + sde);
		} catch (IOException ioe) {
			logger.fatal("Data Seed Task Failed: ", ioe);
			throw new BuildException("Data Seed Task Failed: " + ioe);
		} catch (JDOMException je) {
			logger.fatal("Data Seed Task Failed: ", je);
			throw new BuildException("Data Seed Task Failed: " + je);
		} catch (SQLException se) {
			logger.fatal("Data Seed Task Failed: ", se);
			throw new BuildException("Data Seed Task Failed: " + se);
		} catch (Exception e) {
			logger.fatal("Data Seed Task Failed: ", e);
			throw new BuildException("Data Seed Task Failed: " + e);
		}
	}

	/**
	 * Overridable, so a subclass can supply its own properties.
	 */
	protected Map<String, String> getProperties() {
		return getProject().getProperties();

	}

	/**
	 * Overridable, so a subclass can supply its own manager.
	 */
	protected SeedTaskManager getSeedTaskManager() {
		return new SeedTaskManager();
	}

}
