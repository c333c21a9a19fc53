package com.selneren.installer.ant;

import com.selneren.common.db.Gencomp;
import com.selneren.common.db.resource.DbResource;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * This class runs Gencomp, which compiles the invalid database objects.
 * Objects that still compile with errors are written to the Gencomp report.
 *
 */
public class RunGencomp extends Task
{
	/** The class logger */
	private static final Log log = Logging.getLog(RunGencomp.class);

	/** The resource id to use when creating the database connection */
	private String resourceId;

	/** These are the properties that we are going to use throughout the process */
	private Map properties = new Hashtable();

	/** Property name for the install directory */
	private static final String PROP_INSTALL_DIR = "installDirectory";

	/** File name */
	private static final String GENCOMP_LOG = "Gencomp.log";

	/** Reports directory name */
	private static final String REPORTS_DIR = "reports";

	/**
	 * Processes invalid objects.
	 */
	public void execute() throws BuildException
	{
		log.info("Compiling the invalid objects");
		this.verifyAttributes();

		log.debug("Attribute resourceId: " + resourceId);

		Project p = this.getProject();

		/*
		 * Get the set of properties for the installer
		 */
		if (p.getProperties() != null) {
			// Project properties are added to this task's own map. On a repeated execute, entries
			// from earlier runs remain.
			properties.putAll(p.getProperties());
		}

		/* Verify the properties that came in */
		this.verifyProperties();

		String gencompLogPath = (String) properties.get(RunGencomp.PROP_INSTALL_DIR) +
								File.separator + RunGencomp.REPORTS_DIR + File.separator +
								RunGencomp.GENCOMP_LOG;

		Connection c = null;
		PrintStream report = null;
		try {
			DbResource resource = this.getDbResource();

			c = resource.createConnection();

			// Both passes run on the same connection. Only the second pass's results, a map of
			// object name to type, reach the report.
			Gencomp gencomp = new Gencomp();

			/* First pass, its results are not reported */
			gencomp.executeProcedures(c, true);

			/* Second pass, its results are reported */
			Map results = gencomp.executeProcedures(c, false);

			/* Print all the objects to the gencomp report */
			report = this.getPrintStream(gencompLogPath);
			// The report is opened only after both passes succeed, so a failed run never truncates
			// an earlier report.
			Set set = results.keySet();
			Iterator iter = set.iterator();
			while (iter.hasNext()) {
				String name = (String) iter.next();
				String type = (String) results.get(name);

				// Each line reads e.g. "PACKAGE FOO has compiled with errors". Empty results leave
				// an empty file.
				report.println(type + " " + name + " has compiled with errors");
			}
		} catch (Exception e) {
			log.error("Exception thrown while running gencomp " + e);

			throw new BuildException("Exception thrown while running Gencomp", e);
		} finally {
			// A failure on close is logged and not rethrown, so it cannot replace an exception
			// from the try block.
			try {
				if (c != null) {
					c.close();
				}

				if (report != null) {
					report.close();
				}
			} catch (SQLException e) {
				log.error("Exception thrown when closing the database connection: " + e.getMessage());
			}
		}
	}

	/**
	 * Creates a default implementation.
	 *
	 * @return The database resource to use
	 */
	protected DbResource getDbResource()
	{
		// Protected so a subclass can supply a different resource.
		return DbResource.createDbResource(resourceId, properties);
	}

	/**
	 * Verify that properties exist
	 */
	private void verifyProperties()
	{
		// Any non-empty map passes. No particular key is checked here.
		if (properties != null && properties.size() > 0) {
			return;
		}

		throw new BuildException("Properties are null or empty.");
	}

	/**
	 * Verify that attributes exist
	 */
	private void verifyAttributes()
	{
		if (resourceId == null) {
			throw new BuildException("Attribute [resourceId] is required.");
		}
	}

	/**
	 * @param resourceId
	 *            The id of this resource to set.
	 */
	public void setResourceId(String resourceId)
	{
		this.resourceId = resourceId;
	}

	/**
	 * @return The resource id
	 */
	public String getResourceId()
	{
		return resourceId;
	}

	/**
	 * Gets the printstream for the Gencomp report
	 *
	 * @param path
	 *            The path to the report file
	 *
	 * @return Returns a printstream for the report file
	 */
	public PrintStream getPrintStream(String path)
	{
		File file = new File(path);
		PrintStream report = null;
		try {
			// Truncates an existing report. A missing reports directory surfaces as a
			// BuildException.
			FileOutputStream out = new FileOutputStream(file);
			report = new PrintStream(out);
		} catch (FileNotFoundException e) {
			throw new BuildException("Error opening file " + path);
		}

		return report;
	}
}
