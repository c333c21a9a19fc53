/*
 * Runs a module's database scripts against a live connection, then checks the resulting schema and
 * can record the schema the scripts produced as an XML file. Attribute checks, sizing parameters
 * and the script root location come from the ModifySchema base class and are handled before the
 * connection opens. With patch information on, a SchemaPatcher seeded from a cumulative XML file,
 * or from the live schema when that file cannot be read, is handed to the script runner, and its
 * result is both verified and written to the root directory. With it off, verification uses the
 * schema read back from the database after the run.
 */
package com.selneren.installer.ant;

import com.selneren.common.db.SchemaVerification;
import com.selneren.common.db.ScriptRunner;
import com.selneren.common.db.model.DbModel;
import com.selneren.common.db.model.XmlConverter;
import com.selneren.common.db.model.compare.SchemaPatcher;
import com.selneren.common.db.model.objects.Schema;
import com.selneren.common.db.resource.DbResource;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class ExtractPatchXml extends ModifySchema {
	private static final Log log = Logging.getLog(ExtractPatchXml.class);

	/**
	 * Defaults to true; setGeneratePatchInfo leaves it unchanged for blank or unresolved values.
	 */
	private boolean generatePatchInfo = true;

	private String patchXmlFile;

	public void execute() throws BuildException {
		verifyAttributes();
		verifyProperties();

		addSizingParameters(getParameters());

		// now that we have all the parameters, determine the schema location.
		generateSchemaLocation();

		log("Attribute moduleName: " + getModuleName(), Project.MSG_DEBUG);
		log("Attribute resourceId: " + getResourceId(), Project.MSG_DEBUG);
		log("Attribute isUpgrade: " + isUpgrade(), Project.MSG_DEBUG);
		log("Attribute script: " + getScriptOrder(), Project.MSG_DEBUG);
		log("Attribute rootDir: " + getRootDir(), Project.MSG_DEBUG);
		log("Attribute zipFile: " + getZipFile(), Project.MSG_DEBUG);
		log("Attribute tableSpace: " + getTableSpace(), Project.MSG_DEBUG);
		log("Attribute indexSpace: " + getIndexSpace(), Project.MSG_DEBUG);

		Connection c = null;
		try {
			DbResource resource = getDbResource();
			c = resource.createConnection();

			ScriptRunner sr = ScriptRunner.getInstance(getModuleName(), true,
					getRootDir(), getScriptOrder());
			sr.setFailOnMultipleDDLs();

			if (generatePatchInfo)
			{
				SchemaPatcher patcher = createPatcher(getModuleName(), c,
						patchXmlFile);
				// The patcher's result is read only after every script has run, and both
				// verification and the written XML use that same result.
				sr.run(c, getParameters(), patcher);
				this.verifySchema(getRootDir(), c, patcher.getResult());

				// create results
				generateResults(patcher.getResult());

			} else
			{
				sr.run(c, getParameters());
				// The live schema is read after the scripts, so verification sees their effects.
				this.verifySchema(getRootDir(), c, getDbSchema(c));
			}
		} catch (Exception e) {
			log("Exception thrown while generating patched schema.xml from upgrade process: "
					+ e.getMessage(), Project.MSG_ERR);
			throw new BuildException(
					"Exception thrown while generating patched schema.xml from upgrade process.",
					e);
		} finally {
			try {
				if (c != null) {
					c.close();
				}
			} catch (Exception ce) {
				log("Exception thrown when closing the database connection: "
						+ ce.getMessage(), Project.MSG_ERR);
			}
		}
	}

	/**
	 * Sets whether to generate patch information or not. If patch information
	 * is not generated, then the results the database schema will be used
	 * instead.
	 *
	 * @param generateInfo
	 */
	public void setGeneratePatchInfo(String generateInfo) {
		// A value starting with "$" is handled like a blank one, so an unexpanded reference such
		// as "${patch.info}" keeps the default true instead of parsing as false.
		if ((generateInfo == null) || ("".equals(generateInfo.trim()))
				|| (generateInfo.startsWith("$")))
		{
			log("Not generating patch information... ["
					+ generateInfo + "]");
		} else {
			// Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" turns
			// generation off.
			generatePatchInfo = Boolean.valueOf(generateInfo).booleanValue();
			log("Setting generation of patch information... ["
					+ generatePatchInfo + "].");
		}
	}

	/**
	 * Sets the file name containing cumulative patch information.
	 *
	 * @param file
	 */
	public void setPatchXmlFile(String file) {
		this.patchXmlFile = file;
	}

	protected SchemaPatcher createPatcher(String moduleName, Connection conn,
			String fileName) {
		Schema base;
		try {
			base = new XmlConverter().fromXml(fileName);
			// The canonical-path lookup sits in the same try, so an IOException there also
			// triggers the database fallback even after the file parsed.
			log.debug("[" + getModuleName() + "] Seeding patch information from ["
					+ new File(fileName).getCanonicalPath() + "].");
		} catch (Exception e)
		{
			log
					.debug("[" + getModuleName() + "] Unable to seed patch information from ["
							+ (fileName == null ? null : new File(fileName).getAbsolutePath()) + "].");
			log.debug("[" + getModuleName() + "] Seeding patch information from database.");
			// The fallback reads the schema named by the moduleName argument, while the log
			// messages use getModuleName().
			base = new DbModel(conn).getSchema(moduleName);
		}
		return new SchemaPatcher(base);
	}

	/**
	 * Gets the original database schema to compare against.
	 *
	 * @param conn
	 * @return
	 */
	protected Schema getDbSchema(Connection conn) {
		return new DbModel(conn).getSchema(getModuleName());
	}

	protected void verifySchema(File rootDir, Connection conn, Schema s)
	{
		// Forces verification on regardless of the configured setting before delegating to
		// ModifySchema.
		setRequireVerification(true);
		super.verifySchema(rootDir, conn, s);
	}

	/**
	 * Writes the given schema as xml into the root directory.
	 *
	 * @param s
	 * @throws IOException
	 */
	protected void generateResults(Schema s) throws IOException {
		// The root directory string is joined directly to SchemaVerification.DIRECTORY_STRUCTURE
		// with no separator added here.
		File f = new File(getRootDir() + SchemaVerification.DIRECTORY_STRUCTURE);
		f.createNewFile();
		// createNewFile returns false for an existing file, and this stream then truncates it, so
		// a previous result is overwritten.
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(new XmlConverter().toXml(s).getBytes());
		fos.close();
		log.info("[" + getModuleName() + "] Storing schema information at [" + f.getAbsolutePath()
				+ "].");
	}

}
