/*
 * Ant task that installs a module into a JBoss or WildFly server, or removes it when delete is
 * true. Connection details come from project properties prefixed by resourceId. The module path
 * joins sourcePath and file and goes through JBossContainer.JBossDeployConfigure.preparePath, and
 * JBossContainer performs the install or removal. Any exception is wrapped in a BuildException.
 */
package com.selneren.installer.ant;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.container.JBossContainer;

import java.io.File;
import java.util.Hashtable;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class JBossModule extends Task {

	private static final Log log = Logging.getLog(JBossModule.class);

	private String resourceId;
	private String file;
	private String sourcePath;
	private String name;
	private String dependencies;
	private String xmlfile;
	private String slot;
	/**
	 * Values arrive as strings and pass through Boolean.parseBoolean, so anything other than true,
	 * in any letter case, means false.
	 */
	private Boolean delete = false;
    private Boolean override = true;


    /**
     * The default for override depends on the platform: false when IsWindows reports true,
     * otherwise true; a setOverride call from the build file replaces it.
     */
    public JBossModule() {
            override = !JBossContainer.JBossDeployConfigure.IsWindows();
    }

	@Override
	public void execute() throws BuildException {
		try {
			log.debug("executing JBossModule function is started");
			Project project = getProject();
			Hashtable<String, String> properties = project.getProperties();
			String hostName = properties.get(resourceId + "." + "host");
			log.debug("hostName = " + hostName);
			String port = properties.get(resourceId + "." + "adminPort");
			log.debug("port = " + port);
			String userName = properties.get(resourceId + "." + "adminUserName");
			log.debug("userName = " + userName);
			// The password is read but, unlike the other values, not logged.
			String password = properties.get(resourceId + "." + "adminPassword");
			String fullModulePath = getFullModulePath();
			
			fullModulePath = JBossContainer.JBossDeployConfigure.preparePath(fullModulePath);
			log.debug("fullModulePath = " + fullModulePath);
			// Removal uses only the connection details, name and slot; file, sourcePath,
			// dependencies and xml play no part on this path.
			if (delete){
				JBossContainer.hardDeleteModule(hostName, port, userName, password, name, slot);
			} else
                JBossContainer.installModule(hostName, port, userName, password, name, fullModulePath, dependencies, xmlfile, slot, override);
		} catch (Exception err) {
			throw new BuildException (err);
		}
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDependencies(String dependencies) {
		this.dependencies = dependencies;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

    public String getXml() {
        return xmlfile;
    }

	public void setXml(String xml) {
		this.xmlfile = xml;
	}

	public String getSlot() {
		return slot;
	}

	public void setSlot(String slot) {
		this.slot = slot;
	}

	public String getDelete() {
		return delete.toString();
	}

	public void setDelete(String delete) {
		this.delete = Boolean.parseBoolean(delete);
	}

	/**
	 * A missing sourcePath or file is joined as the text null.
	 */
	private String getFullModulePath() {
		return sourcePath + File.separator + file;
	}

    public String getOverride() {
        return override.toString();
    }

    public void setOverride(String override) {
        this.override = Boolean.parseBoolean(override);
    }
}
