/*
 * Installs SapJco on a WildFly/JBoss server as an Ant task. The task reads the host, admin user,
 * admin password and admin port from project properties named after the resourceId attribute, and
 * takes the install location from the path attribute. It requires every value except the password
 * to be non-empty, normalises the path through JBossContainer, and then hands everything to
 * JBossContainer.installSapJco.
 */
package com.selneren.installer.ant;

import com.selneren.common.utils.StringUtils;
import com.selneren.installer.container.JBossContainer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * A Task that install SAPJCO on particular machine using hostname,admin
 * user,admin admin password,installation path.
 * 
 */
public class SapJco extends Task {
	/** This field holds the value of the resourceId attribute */
	private String resourceId;
	/** This field holds the value of the path attribute */
	private String path;

	/**
	 * Thrown when the project has no properties at all, before any resourceId lookup happens.
	 */
	protected static final String SJ_INV_PROP_ERR = "Internal error: Some parameters of the class are null or empty.";

	/**
	 * Placeholders {0} to {3} are host, user, port and path in that order; the password is
	 * deliberately left out of the message.
	 */
	protected static final String SJ_INV_PROP_ERROR_MESSAGE = "WildFly Properties hostName [{0}], userName[{1}], port[{2}], path[{3}] are required";
	protected static final String CANNOT_CREATE_SAPJCO = "Could not install SapJco, path: [{0}], "
			+ " Error description: [{1}]";

	public void execute() throws BuildException {
		Hashtable<String, String> properties = getProject().getProperties();
		if (properties != null && properties.size() > 0) {
			String hostName;
			String userName, password, port;

			// each parameter is prefixed with resource ID
			try {
				hostName = properties.get(resourceId
						+ ".host");
				userName = properties.get(resourceId
						+ ".adminUserName");
				password = properties.get(resourceId
						+ ".adminPassword");
				port = properties.get(resourceId
						+ ".adminPort");

				List<String> invalidProps = isNullOrEmpty(hostName, userName,
						port, path);
				// This BuildException is thrown inside the try, so the catch below rewraps it, and
				// the user sees it embedded in the CANNOT_CREATE_SAPJCO text.
				if (invalidProps.size() > 0) {
					throw new BuildException(MessageFormat.format(
							SJ_INV_PROP_ERROR_MESSAGE, hostName, userName,
							port, path));
				}

				String confPath = JBossContainer.JBossDeployConfigure.preparePath(path);
				JBossContainer.installSapJco(hostName, port,
						userName, password, confPath);

			} catch (Exception err) {
				throw new BuildException(MessageFormat.format(
						CANNOT_CREATE_SAPJCO, path, err.toString()));
			}

		} else {
			throw new BuildException(SJ_INV_PROP_ERR);
		}
	}

	/**
	 * Collects the failing values themselves, so callers rely only on the size; for example ("h",
	 * null, "") yields a list of two.
	 */
	private List<String> isNullOrEmpty(String... values) {
		List<String> invalidAttrs = new ArrayList<String>();
		for (String str : values) {
			if (StringUtils.isNullOrEmpty(str)) {
				invalidAttrs.add(str);
			}
		}
		return invalidAttrs;
	}
	
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public void setPath(String path) {
		this.path = path;
	}

}
