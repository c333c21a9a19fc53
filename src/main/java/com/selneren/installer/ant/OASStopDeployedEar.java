/*
 * Ant task that checks the inherited attributes and properties plus a required application name,
 * gets the Oracle container from the parent class and asks it to stop that application. A failure
 * to get the container is logged and rethrown as a BuildException, so the stop call is reached
 * only once a container is in hand.
 */
package com.selneren.installer.ant;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.StringUtils;
import com.selneren.installer.InstallerException;
import com.selneren.installer.container.OracleContainer;

import org.apache.tools.ant.BuildException;

public class OASStopDeployedEar extends OASInstanceUtility {

	/** The class logger */
	private static final Log log = Logging.getLog(OASStopDeployedEar.class);

	/**
	 * The application to stop
	 */
	private String application;

	/**
	 * Stops the application
	 */
	public void execute() throws BuildException
	{
		// Both checks run before the container is retrieved, so missing settings abort the task
		// without contacting the server.
		super.verifyAttributes();

		this.verifyProperties();

		log.debug("Retrieving the container");

		OracleContainer contain = null;
		try {
			contain = this.getOracleContainer();
		} catch (InstallerException e) {
			log.debug("Exception thrown while stopping the " + application + " application", e);

			throw new BuildException(e);
		}

		contain.stopApplication(application);
	}

	/**
	 * @see com.selneren.installer.ant.OASInstanceUtility#verifyProperties()
	 */
	protected void verifyProperties()
	{
		super.verifyProperties();

		// Runs after the parent's checks, so a null or empty application name is reported only
		// once the inherited properties have passed.
		if (StringUtils.isNullOrEmpty(application)) {
			throw new BuildException("The application name was not supplied");
		}
	}

	/**
	 * @return Returns the application.
	 */
	public String getApplication()
	{
		return application;
	}

	/**
	 * @param application
	 *            The application to set.
	 */
	public void setApplication(String application)
	{
		this.application = application;
	}
}
