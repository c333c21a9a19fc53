package com.selneren.installer.ant;

import com.selneren.common.db.SchemaVerification;
import com.selneren.common.db.model.DbModel;
import com.selneren.common.db.model.XmlConverter;
import com.selneren.common.db.resource.DbResource;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Parameter;

/**
 * Task which extracts an xml description of the database schema.
 *
 */
public class ExtractSchemaXml extends Task {

	/**
	 * Appended to the module name to form the default root directory. Basedir "/opt/inst" and
	 * module "core" give "/opt/inst/core-db".
	 */
	static final String DATABASE_EXTENSION = "-db";

	private String moduleName;
	private String resourceId;
	private File rootDir;
	private Map parameters = new HashMap();
	private Map properties;

	public void execute() throws BuildException {
		// Order matters here. verifyProperties fills in moduleName from the project name, and
		// generateSchemaLocation below relies on it.
		verifyAttributes();

		Project p = getProject();
		properties = p.getProperties();
		verifyProperties();

		generateSchemaLocation();

		log("Attribute moduleName: " + moduleName, Project.MSG_DEBUG);
		log("Attribute resourceId: " + resourceId, Project.MSG_DEBUG);
		log("Attribute rootDir: " + rootDir, Project.MSG_DEBUG);

		Connection c = null;
		try {
			DbResource resource = getDbResource();
			c = resource.createConnection();

			// The path is rootDir followed directly by DIRECTORY_STRUCTURE, the same layout
			// ExtractPatchXml writes to. An existing file is overwritten.
			File f = new File(rootDir
					+ SchemaVerification.DIRECTORY_STRUCTURE);
			f.createNewFile();
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(new XmlConverter()
					.toXml(new DbModel(c).getSchema(moduleName)).getBytes());
			fos.close();

		} catch (Exception e) {
			log("Exception thrown while extracting xml from schema: "
					+ e.getMessage(), Project.MSG_ERR);
			throw new BuildException(
					"Exception thrown while extracting xml from schema.", e);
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

	protected SchemaVerification getVerifier(File rootDir, Connection c) {
		return new SchemaVerification(rootDir, moduleName, c);
	}

	/**
	 * Sets the moduleName of the module to be installed. Can be an arbitrary
	 * moduleName, but it is recommended that you use the actual moduleName
	 * being installed for module-specific verification while debugging
	 * installation issues.
	 *
	 * @param moduleName
	 */
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	/**
	 * Sets the resourceId used to identify this task in the system resources
	 * descriptor file.
	 *
	 * @param resourceId
	 */
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	/**
	 * Gets the rootDir for the database scripts.
	 *
	 * @return
	 */
	public String getRootDir() {
		// Null until a non-blank rootDir is set or execute derives one from basedir.
		return rootDir != null ? rootDir.getPath() : null;
	}

	/**
	 * Sets the rootDir for the database scripts.
	 *
	 * @param rootDir
	 */
	public void setRootDir(String rootDir) {
		// Blank values are ignored, so the basedir-derived default still applies.
		if ((rootDir != null) && (rootDir.trim().length() > 0))
		{
			this.rootDir = new File(rootDir);
		}
	}

	public void addConfiguredParameter(Parameter param) {
		// A later parameter with the same name replaces an earlier one.
		parameters.put(param.getName(), param.getValue());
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

	private void verifyAttributes() {
		if (resourceId == null) {
			throw new BuildException("Attribute [resourceId] is required.");
		}

	}

	private void verifyProperties() {
		if ((properties == null) || (properties.size() <= 0)) {
			throw new BuildException("Properties are null or empty.");
		}

		// The moduleName attribute wins and the project name is the fallback. One of them is
		// required.
		if ((getProject().getName() == null) && (moduleName == null)) {
			throw new BuildException("Attribute [moduleName] is required.");
		}

		// Either an explicit rootDir or the project's basedir property is needed to locate the
		// schema file.
		if ((properties.get("basedir") == null) && (rootDir == null)) {
			throw new BuildException("Attribute [rootDir] is required.");
		}
		moduleName = (moduleName == null) ? getProject().getName() : moduleName;
	}

	/**
	 * Gets the location of the schema.xml file describing the staged schema.
	 * The assumption here is that the schema.xml file is located in a module
	 * root directory of the format:
	 *
	 * {module}-db -----+ schema.xml ...
	 */
	private void generateSchemaLocation() {
		if (rootDir == null) {
			rootDir = new File((String) properties.get("basedir")
					+ File.separator + moduleName + DATABASE_EXTENSION);
		}
	}
}
