/*
 * Ant task that reads a rule script file into one string and passes it as a CLOB to the database
 * procedure sf_seed_util.CreateRuleProcedure. The connection is built from a resource id and the
 * project properties. execute merges nested parameters into the properties, checks the required
 * keys, prefixes the script name with basedir and calls execRule, which loads the file through
 * getRule and runs the call. Every run, successful or not, ends by resetting the attributes and
 * parameter list through initLocalRule, so a reused task instance must be given its attributes
 * again.
 */
package com.selneren.installer.ant;

import com.selneren.common.db.resource.DbResource;
import com.selneren.installer.seed.SeedDataException;
import com.selneren.installer.seed.SqlQuery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Parameter;

public class RunRuleScript extends Task
{
	private String scriptFileName;

	private String resourceId;

	private Map properties;

	private List parameters;

	public RunRuleScript()
	{
		super();

		// Creates the parameter list before Ant can call addConfiguredParameter, which would
		// otherwise add to a null list.
		this.initLocalRule();
	}

	public void execute() throws BuildException
	{
		this.log("Rule Update: Started");

		/* Get the set of properties for the installer */
		Project p = this.getProject();
		properties = p.getProperties();

		try {
			/* First check to see if there are parameters */
			Iterator pit = parameters.iterator();
			while (pit.hasNext()) {
				Parameter param = (Parameter) pit.next();

				// Parameters are merged before verification, so a nested parameter can supply
				// basedir or the tablespace and indexspace keys. A parameter whose name already
				// exists replaces that value.
				properties.put(param.getName(), param.getValue());
			}

			/*
			 * Validate the arguments
			 */
			verifyRuleArguments();

			/*
			 * Setup the path
			 */
			String fileLocation = (String) properties.get("basedir");
			scriptFileName = fileLocation.concat(File.separator).concat(scriptFileName);

			this.log("Processing rule: " + scriptFileName);

			execRule();

		} catch (Exception e) {
			this.log("Exception thrown while modifying the schema: " + e.getMessage(),
					Project.MSG_ERR);

			throw new BuildException("Exception thrown while modifying the schema.", e);
		} finally {
			// Clears resourceId, scriptFileName, properties and parameters whether or not the run
			// failed, so nothing carries over into the next execution.
			this.initLocalRule();
		}

		this.log("Rule Update: Finished");
	}

	private void execRule() throws SQLException, FileNotFoundException, IOException,
			SeedDataException
	{
		/* This is the procedure we're calling to load the data into the database */
		StringBuffer proc = new StringBuffer(
				"begin sf_seed_util.CreateRuleProcedure ( ? ); end;");

		SqlQuery sql = new SqlQuery();
		sql.setIsProcedure(true);

		/* Rule file will be read into a long string */
		String rule = this.getRule().toString();
		// The whole file content is the single bind value for the one placeholder in the procedure
		// call.
		sql.addBindData(rule);

		/* The rule is bound as a CLOB */
		sql.addBindTypes(Types.CLOB);

		sql.setStatement(proc.toString());

		CallableStatement cs = null;
		Connection con = null;
		try {

			con = this.getConnection();

			cs = sql.generateCallableStatement(con);

			// Bind the data
			sql.bindParameters(cs);

			sql.execute(cs);
		} catch (SeedDataException e) {
			this.log("bindParameters function failed.");

			throw e;
		} catch (SQLException e) {
			this.log("SqlException while executing SqlQuery: \n" + sql.toString());

			throw e;
		} finally {
			if (cs != null) {
				// The statement is closed before the connection, and each close is skipped if that
				// object was never created.
				cs.close();
			}
			// closing commits the stored rule
			if (con != null) {
				con.close();
			}
		}
	}

	/**
	 * @return stringbuffer for rule file bind data
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private StringBuffer getRule() throws FileNotFoundException, IOException
	{
		InputStream fis = new FileInputStream(new File(scriptFileName));
		BufferedReader reader = null;
		StringBuffer tempLong = new StringBuffer("");

		try {
			// InputStreamReader without a charset decodes the file with the platform default
			// encoding.
			reader = new BufferedReader(new InputStreamReader(fis));
			String input = "";
			// Each line is appended with a \n, so any line endings become \n and a last line
			// without one still gets one.
			while ((input = reader.readLine()) != null) {
				tempLong.append((input + "\n"));

			}
		} catch (FileNotFoundException e) {
			this.log("Rule file is not found, the path: \n" + scriptFileName.toString());
			throw e;
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return tempLong;
	}

	private Connection getConnection()
	{
		/* Connect to the database */
		DbResource resource = DbResource.createDbResource(resourceId, this.properties);
		return resource.createConnection();
	}

	private void initLocalRule()
	{
		this.parameters = new ArrayList();
		this.resourceId = null;
		this.properties = null;
		this.scriptFileName = null;
	}

	/**
	 * Verify that we have the basic arguments we need
	 */
	private void verifyRuleArguments()
	{
		String tableSpace = ".tablespace";
		String indexSpace = ".indexspace";

		// Requires a non-empty property map holding basedir, resourceId.tablespace and
		// resourceId.indexspace. For example, resourceId db1 needs db1.tablespace and
		// db1.indexspace, and a null resourceId makes the keys null.tablespace and
		// null.indexspace.
		if (properties != null && properties.size() > 0) {
			if (properties.get("basedir") == null) {
				throw new BuildException(
						"Properties map does not contain a value for working directory.");
			}
			if (properties.get(resourceId + tableSpace) == null) {
				throw new BuildException(
						"Missing property definition for [" + resourceId + tableSpace + "].");
			}
			if (properties.get(resourceId + indexSpace) == null) {
				throw new BuildException(
						"Missing property definition for [" + resourceId + indexSpace + "].");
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
