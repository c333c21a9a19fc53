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
 * An Ant Task to perform a data verification of WP objects that already
 * exist in the WP/Schema. A Seed WP Object is verified against the data
 * from the DataFile for the Module. Data from the DataFile is verified
 * against the instance bindings, if present, in WP/Schema. Failures to match
 * instance bindings create warnings. A mapping for all the seed objects is
 * defined in the StructureFile.
 * 
 */
public class SeedDataVerify extends SeedDataTask {

	/**
	 * The Log associated with this component.
	 */
	private static final Log logger = Logging.getLog(SeedDataVerify.class);

	/**
	 * Follows the same sequence as the update task, without the hotfix fallback or the foreign-key
	 * report, and ends in doVerify.
	 */
	public void execute() throws BuildException {

    stm = new SeedTaskManager();
    params = new HashMap<String, Object>();

		try {

			// access project properties
			Map<String, String> p = getProject().getProperties();
			setParams(params, p);
			doFromVersion(p);

			// The following code is a work-around to allow the extracted
			// data to be compared against a different version of the
			// seed data. The use-case it is for is to compare installed
			// data for a service or hot fix to the installed version
			// of the data.
			String tmpOverride = stm.getOverrideVersion();
			doVersionOverride();

      logger.info("The isUpgrade flag is set to " + isUpgrade);
      // The upgrade flag is set on the manager before the parameters are applied and the verify
      // runs.
      stm.setIsUpgrade(isUpgrade);
			stm.setParameters(params);
			stm.doVerify();

			logger.debug("override version : " + tmpOverride);
			// set back original value for the override Version string
			params.put("-overrideVersion", tmpOverride);
			// Puts the manager's earlier override value back after verifying.
			stm.setParameters(params);

		} catch (SeedDataException sde) {
			// Each failure is logged as fatal and rethrown with only its string.
			logger.fatal("Data Verification Task Failed: ", sde);
			throw new BuildException("Data Verification Task Failed: " + sde);
		} catch (IOException ioe) {
			logger.fatal("Data Verification Task Failed: ", ioe);
			throw new BuildException("Data Verification Task Failed: " + ioe);
		} catch (JDOMException je) {
			logger.fatal("Data Verification Task Failed: ", je);
			throw new BuildException("Data Verification Task Failed: " + je);
		} catch (SQLException se) {
			logger.fatal("Data Verification Task Failed: ", se);
			throw new BuildException("Data Verification Task Failed: " + se);
		} catch (Exception e) {
			logger.fatal("Data Verification Task Failed: ", e);
			throw new BuildException("Data Verification Task Failed: " + e);
		}
	}

}
