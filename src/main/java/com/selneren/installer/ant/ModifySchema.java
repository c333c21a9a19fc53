package com.selneren.installer.ant;

import com.selneren.common.ant.ZipFileHandler;
import com.selneren.common.db.SchemaVerification;
import com.selneren.common.db.ScriptRunner;
import com.selneren.common.db.model.objects.Schema;
import com.selneren.common.db.resource.DbResource;
import com.selneren.common.db.sizing.SQLSizingVariables;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Parameter;

/**
 * Task which installs or upgrades the database schema of a module. The ordered
 * scripts of the module's schema directory (or of its patches directory on an
 * upgrade) are run through the {@link ScriptRunner}, then the schema in the
 * database is verified against the module's schema.xml.
 *
 * The scripts are found in a module root directory of the format:
 *
 * {module}-db -----+ schema -----+ script-order.properties, schema.xml ...
 *                  + patches ----+ script-order.properties ...
 */
public class ModifySchema extends Task {
	private static final Log log = Logging.getLog(ModifySchema.class);

	static final String DATABASE_EXTENSION = "-db";

	private String moduleName;
	private String resourceId;
	private boolean upgrade = false;
	private String scriptOrder;
	private File rootDir;
	private String zipFile;
	private String tableSpace;
	private String indexSpace;
	private boolean requireVerification = false;
	private Map parameters = new HashMap();
	private Map properties;

	public void execute() throws BuildException {
		verifyAttributes();
		verifyProperties();

		addSizingParameters(getParameters());

		// now that we have all the parameters, determine the schema location.
		generateSchemaLocation();

		log("Attribute moduleName: " + moduleName, Project.MSG_DEBUG);
		log("Attribute resourceId: " + resourceId, Project.MSG_DEBUG);
		log("Attribute isUpgrade: " + upgrade, Project.MSG_DEBUG);
		log("Attribute script: " + scriptOrder, Project.MSG_DEBUG);
		log("Attribute rootDir: " + rootDir, Project.MSG_DEBUG);

		Connection c = null;
		try {
			c = getDbResource().createConnection();

			ScriptRunner.getInstance(moduleName, upgrade, rootDir, scriptOrder)
					.run(c, getParameters());
			c.commit();
			log.info("[" + moduleName + "] Schema " + (upgrade ? "upgraded" : "installed")
					+ " from [" + rootDir.getAbsolutePath() + "].");

			verifySchema(rootDir, c, null);
		} catch (Exception e) {
			log("Exception thrown while modifying the schema: " + e.getMessage(),
					Project.MSG_ERR);
			throw new BuildException("Exception thrown while modifying the schema.", e);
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
	 * Verifies a schema against the schema.xml under the given root directory.
	 * When verification is not required, a module without schema.xml is not
	 * verified and differences are only logged.
	 *
	 * @param rootDir the module root directory ({module}-db)
	 * @param conn connection to the schema
	 * @param s the schema to verify, or null to verify the module's schema in
	 *            the database
	 */
	protected void verifySchema(File rootDir, Connection conn, Schema s) {
		File schemaXml = new File(rootDir + SchemaVerification.DIRECTORY_STRUCTURE);
		if (!requireVerification && !schemaXml.isFile()) {
			log("No schema description at [" + schemaXml.getAbsolutePath()
					+ "], schema not verified.", Project.MSG_VERBOSE);
			return;
		}

		SchemaVerification verifier = (s == null)
				? new SchemaVerification(rootDir, moduleName, conn)
				: new SchemaVerification(rootDir, s);
		if (verifier.verifySchemas()) {
			log("[" + moduleName + "] Schema verified against [" + schemaXml.getAbsolutePath() + "].");
		} else if (requireVerification) {
			throw new BuildException("[" + moduleName + "] Schema does not match ["
					+ schemaXml.getAbsolutePath() + "].");
		} else {
			log("[" + moduleName + "] Schema differs from [" + schemaXml.getAbsolutePath()
					+ "], see the installer log.", Project.MSG_WARN);
		}
	}

	/**
	 * Adds the sizing variables (table and index spaces) to the parameters.
	 *
	 * @param params
	 */
	protected void addSizingParameters(Map params) {
		params.putAll(new SQLSizingVariables(tableSpace, indexSpace).VARIABLES);
	}

	protected void verifyAttributes() {
		if (resourceId == null) {
			throw new BuildException("Attribute [resourceId] is required.");
		}
	}

	/**
	 * Verifies the project properties, and takes the module name, table space
	 * and index space from them when not set as attributes.
	 */
	protected void verifyProperties() {
		properties = getProject().getProperties();
		if ((properties == null) || (properties.size() <= 0)) {
			throw new BuildException("Properties are null or empty.");
		}

		if ((getProject().getName() == null) && (moduleName == null)) {
			throw new BuildException("Attribute [moduleName] is required.");
		}

		if ((properties.get("basedir") == null) && (rootDir == null) && (zipFile == null)) {
			throw new BuildException("Attribute [rootDir] is required.");
		}
		moduleName = (moduleName == null) ? getProject().getName() : moduleName;

		if (tableSpace == null) {
			tableSpace = (String) properties.get(resourceId + RunSqlScript.TABLESPACE);
		}
		if (tableSpace == null) {
			throw new BuildException("Missing property definition for ["
					+ resourceId + RunSqlScript.TABLESPACE + "].");
		}

		if (indexSpace == null) {
			indexSpace = (String) properties.get(resourceId + RunSqlScript.INDEXSPACE);
		}
		if (indexSpace == null) {
			throw new BuildException("Missing property definition for ["
					+ resourceId + RunSqlScript.INDEXSPACE + "].");
		}
	}

	/**
	 * Determines the module root directory: the rootDir attribute, else the
	 * {module}-db directory expanded from the zip file, else the {module}-db
	 * directory under the project's base directory.
	 */
	protected void generateSchemaLocation() {
		if (rootDir != null) {
			return;
		}
		if (zipFile != null) {
			try {
				ZipFileHandler zip = new ZipFileHandler();
				zip.setZipPath(zipFile);
				zip.createDirectory();
				zip.unZip();
				rootDir = new File(zip.getDir(), moduleName + DATABASE_EXTENSION);
			} catch (Exception e) {
				throw new BuildException("Unable to expand the zip file [" + zipFile + "].", e);
			}
		} else {
			rootDir = new File((String) properties.get("basedir")
					+ File.separator + moduleName + DATABASE_EXTENSION);
		}
	}

	/**
	 * Returns a {@link com.selneren.common.db.resource.DbResource} for this
	 * task.
	 *
	 * @return
	 */
	protected DbResource getDbResource() {
		return DbResource.createDbResource(resourceId, properties);
	}

	public void addConfiguredParameter(Parameter param) {
		parameters.put(param.getName(), param.getValue());
	}

	public Map getParameters() {
		return parameters;
	}

	public String getModuleName() {
		return moduleName;
	}

	/**
	 * Sets the name of the module whose schema is modified. Defaults to the
	 * project name.
	 *
	 * @param moduleName
	 */
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getResourceId() {
		return resourceId;
	}

	/**
	 * Sets the id of the database resource, the prefix of its properties.
	 *
	 * @param resourceId
	 */
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public boolean isUpgrade() {
		return upgrade;
	}

	/**
	 * Sets whether the patches are run instead of the schema scripts.
	 *
	 * @param upgrade
	 */
	public void setUpgrade(boolean upgrade) {
		this.upgrade = upgrade;
	}

	public String getScriptOrder() {
		return scriptOrder;
	}

	/**
	 * Sets the name of the properties file ordering the scripts. Defaults to
	 * script-order.properties.
	 *
	 * @param scriptOrder
	 */
	public void setScriptOrder(String scriptOrder) {
		this.scriptOrder = scriptOrder;
	}

	public File getRootDir() {
		return rootDir;
	}

	/**
	 * Sets the module root directory ({module}-db) of the database scripts.
	 *
	 * @param rootDir
	 */
	public void setRootDir(String rootDir) {
		if ((rootDir != null) && (rootDir.trim().length() > 0)) {
			this.rootDir = new File(rootDir);
		}
	}

	public String getZipFile() {
		return zipFile;
	}

	/**
	 * Sets a zip file holding the module root directory ({module}-db).
	 *
	 * @param zipFile
	 */
	public void setZipFile(String zipFile) {
		this.zipFile = zipFile;
	}

	public String getTableSpace() {
		return tableSpace;
	}

	public void setTableSpace(String tableSpace) {
		this.tableSpace = tableSpace;
	}

	public String getIndexSpace() {
		return indexSpace;
	}

	public void setIndexSpace(String indexSpace) {
		this.indexSpace = indexSpace;
	}

	/**
	 * Sets whether a schema that is not verified fails the task.
	 *
	 * @param requireVerification
	 */
	public void setRequireVerification(boolean requireVerification) {
		this.requireVerification = requireVerification;
	}
}
