/*
 * Ant task that runs one SQL script file through RunSingleSqlScript, using a resource id and the
 * project properties. execute merges nested parameters into the properties, checks the required
 * keys, resolves the script name against basedir and hands everything to RunSingleSqlScript.run.
 * Whatever the outcome, initLocal resets the attributes and parameter list afterwards, so a reused
 * task instance must be configured again.
 */
package com.selneren.installer.ant;

import com.selneren.common.db.RunSingleSqlScript;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Parameter;

public class RunSqlScript extends Task
{
	/**
	 * Suffixes appended to resourceId to form the two keys verifyArguments requires. For example,
	 * resourceId db1 needs db1.tablespace and db1.indexspace.
	 */
	final static String TABLESPACE = ".tablespace";

	final static String INDEXSPACE = ".indexspace";

	private String scriptFileName;

	private String resourceId;

	private Map properties;

	private List parameters;

	public RunSqlScript()
	{
		super();

		// Creates the parameter list before Ant calls addConfiguredParameter, which adds to it.
		this.initLocal();
	}

	public void execute() throws BuildException
	{
		/* Get the set of properties for the installer */
		Project p = this.getProject();
		properties = p.getProperties();

		try {
			RunSingleSqlScript rss = new RunSingleSqlScript();
			rss.setResourceId(this.resourceId);

			/* First check to see if there are parameters */
			Iterator pit = parameters.iterator();
			while (pit.hasNext()) {
				Parameter param = (Parameter) pit.next();

				// Merged before verifyArguments, so parameters can provide the keys it checks. A
				// parameter name that already exists overwrites the project value.
				properties.put(param.getName(), param.getValue());
			}

			/* Validate the arguments */
			verifyArguments();

			/*
			 * Now setup and execute the sql script
			 */
			rss.setProperties(properties);

			/* Set the script file name with full path */
			String fileLocation = (String) properties.get("basedir");
			scriptFileName = fileLocation.concat(File.separator).concat(scriptFileName);

			rss.setScriptFileName(scriptFileName);
			rss.run();
		} catch (Exception e) {
			// Any failure, including the BuildExceptions thrown by verifyArguments, is logged at
			// error level and rethrown with the original exception as its cause.
			this.log("Exception thrown while modifying the schema: " + e.getMessage(),
					Project.MSG_ERR);

			throw new BuildException("Exception thrown while modifying the schema.", e);
		} finally {
			this.initLocal();
		}
	}

	private void initLocal()
	{
		this.parameters = new ArrayList();
		this.resourceId = null;
		this.properties = null;
		this.scriptFileName = null;
	}

	/**
	 * Verify that we have the basic arguments we need
	 */
	private void verifyArguments()
	{
		// A null property map and an empty one are both rejected.
		if (properties != null && properties.size() > 0) {
			if (properties.get("basedir") == null) {
				throw new BuildException(
						"Properties map does not contain a value for working directory.");
			}

			if (properties.get(resourceId + RunSqlScript.TABLESPACE) == null) {
				throw new BuildException(
						"Missing property definition for [" + resourceId + RunSqlScript.TABLESPACE + "].");
			}

			if (properties.get(resourceId + RunSqlScript.INDEXSPACE) == null) {
				throw new BuildException(
						"Missing property definition for [" + resourceId + RunSqlScript.INDEXSPACE + "].");
			}

			if (scriptFileName == null) {
				throw new BuildException("No script file name has been provided");
			}

			if (scriptFileName == null) {
				throw new BuildException("No script file name has been provided");
			}
		} else {
			throw new BuildException("Properties are null or empty.");
		}
	}

	/**
	 * @param scriptFileName
	 *            The scriptFileName to set.
	 */
	public void setScriptFileName(String scriptFileName)
	{
		this.scriptFileName = scriptFileName;
	}

	/**
	 * @param resourceId
	 *            The resourceId to set.
	 */
	public void setResourceId(String resourceId)
	{
		this.resourceId = resourceId;
	}

	/**
	 * @param param
	 *            A parameter to add.
	 */
	public void addConfiguredParameter(Parameter param)
	{
		parameters.add(param);
	}
}
