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
 * An Ant Task to perform a data extraction for Installed WP objects. A Seed WP Object is extracted from the WP/Schema
 * and saved as an Xml File. All the data associated with the Seed WP Object is stored as an Xml DataFile under the
 * specified module directory. If a corresponding Schema File is available , it is saved under Schema directory inside the
 * specified module directory with the DataFile. A mapping for all the seed objects is defined in the StructureFile.
 * 
 * 
 */
public class SeedDataExtract extends SeedDataTask {

	/**
	 * The Log associated with this component.
	 */
	private static final Log logger = Logging.getLog(SeedDataExtract.class);

	/**
	 * A new manager and parameter map are built on every run, so nothing carries over from an
	 * earlier execution. No -fromVersion is set here, unlike in update and verify.
	 */
	public void execute() throws BuildException {
    stm = new SeedTaskManager();
    params = new HashMap<String, Object>();
		try {

			// access project properties
			Map<String, String> p = getProject().getProperties();
			setParams(params, p);

			// The following code is a work-around to allow the extracted
			// data to be compared against a different version of the
			// seed data. The use-case it is for is to compare installed
			// data for a service or hot fix to the installed version
			// of the data.
			String tmpOverride = stm.getOverrideVersion();
			// The manager's current override value is read before this task's value goes into
			// params. It is restored after the extract.
			doVersionOverride();
			stm.setParameters(params);
			stm.doExtract();
			logger.debug("override version : " + tmpOverride);
			// set back original value for the override Version string
			params.put("-overrideVersion", tmpOverride);
			// Pushes the saved override value back into the manager, so later tasks see the value
			// it held before this run.
			stm.setParameters(params);

		} catch (SeedDataException sde) {
			// Every failure is logged as fatal and rethrown as a BuildException that carries only
			// the exception's string, not the exception as its cause.
			logger.fatal("Data Extraction Task Failed: ", sde);
			throw new BuildException("Data Extraction Task Failed: " + sde);
		} catch (IOException ioe) {
			logger.fatal("Data Extraction Task Failed: ", ioe);
			throw new BuildException("Data Extraction Task Failed: " + ioe);
		} catch (JDOMException je) {
			logger.fatal("Data Extraction Task Failed: ", je);
			throw new BuildException("Data Extraction Task Failed: " + je);
		} catch (SQLException se) {
			logger.fatal("Data Extraction Task Failed: ", se);
			throw new BuildException("Data Extraction Task Failed: " + se);
		} catch (Exception e) {
			logger.fatal("Data Extraction Task Failed: ", e);
			throw new BuildException("Data Extraction Task Failed: " + e);
		}
	}

}
