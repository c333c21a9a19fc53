package com.selneren.installer.ant;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.StringUtils;
import com.selneren.installer.InstallerException;
import com.selneren.installer.container.Container;
import com.selneren.installer.container.OracleContainer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Base of the tasks that work on the MarkView OC4J instance of an Oracle Application Server. The connection to
 * the instance comes from the installer properties of the application server resource
 * (<code>&lt;resourceId&gt;.host/requestPort/instance/oasAdminUser/oasAdminPassword</code>).
 */
public abstract class OASInstanceUtility extends Task {

	/** The class logger */
	private static final Log log = Logging.getLog(OASInstanceUtility.class);

	protected static final String INVALID_PROP_ERROR_MESSAGE = "Oracle AS properties host [{0}], requestPort [{1}], "
		+ "instance [{2}], oasAdminUser [{3}] of the resource [{4}] are required";

	/** The id of the application server resource */
	protected String resourceId;

	/** The host of OPMN */
	protected String host;

	/** The OPMN request port */
	protected String requestPort;

	/** The OC4J instance */
	protected String instance;

	/** The administration user */
	protected String adminUser;

	/** The password of the administration user */
	protected String adminPassword;

	/**
	 * Checks the attributes of the task.
	 */
	public void verifyAttributes()
	{
		if (StringUtils.isNullOrEmpty(resourceId)) {
			throw new BuildException("Attribute [resourceId] is required.");
		}
	}

	/**
	 * Reads the connection to the instance from the properties of the resource.
	 */
	protected void verifyProperties()
	{
		Project project = getProject();
		host = project.getProperty(resourceId + ".host");
		requestPort = project.getProperty(resourceId + ".requestPort");
		instance = project.getProperty(resourceId + ".instance");
		adminUser = project.getProperty(resourceId + ".oasAdminUser");
		adminPassword = project.getProperty(resourceId + ".oasAdminPassword");

		if (StringUtils.isNullOrEmpty(host) || StringUtils.isNullOrEmpty(requestPort)
				|| StringUtils.isNullOrEmpty(instance) || StringUtils.isNullOrEmpty(adminUser)) {
			throw new BuildException(MessageFormat.format(INVALID_PROP_ERROR_MESSAGE,
					host, requestPort, instance, adminUser, resourceId));
		}
	}

	/**
	 * @return the container of the instance.
	 * @throws InstallerException the container could not be created.
	 */
	protected OracleContainer getOracleContainer() throws InstallerException
	{
		log.debug("Oracle AS instance [" + instance + "] on " + host + ":" + requestPort);
		return (OracleContainer) Container.getContainer("Oracle", host, requestPort, instance, adminUser, adminPassword);
	}

	/**
	 * Copies the source file to the target, replacing the text in the lines that hold the marker.
	 *
	 * @param source the file to read.
	 * @param target the file to write.
	 * @param text the text to replace.
	 * @param replacement what replaces it (a line break it ends with ends the line).
	 * @param marker the text of the lines to change.
	 * @param allLines false to change only the first line holding the marker.
	 * @throws InstallerException the file could not be read or written.
	 */
	protected void writeSubstitutedFile(File source, File target, String text, String replacement, String marker,
			boolean allLines) throws InstallerException
	{
		boolean replaced = false;
		try (BufferedReader in = Files.newBufferedReader(source.toPath(), StandardCharsets.UTF_8);
				BufferedWriter out = Files.newBufferedWriter(target.toPath(), StandardCharsets.UTF_8)) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				if (line.contains(marker) && (allLines || !replaced)) {
					line = line.replace(text, replacement);
					replaced = true;
				}
				out.write(line);
				if (!line.endsWith("\n")) out.newLine();
			}
		} catch (IOException e) {
			throw new InstallerException("Could not write " + target + " from " + source, e.getMessage(), e);
		}
		if (!replaced) log.warn("No line of " + source + " holds " + marker);
	}

	/**
	 * Moves the backup over the source file.
	 *
	 * @param source the file to replace.
	 * @param backup the file that replaces it.
	 * @throws InstallerException the file could not be moved.
	 */
	protected void moveBackupToSource(File source, File backup) throws InstallerException
	{
		try {
			Files.move(backup.toPath(), source.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new InstallerException("Could not move " + backup + " to " + source, e.getMessage(), e);
		}
	}

	/**
	 * @param resourceId
	 *            The id of the application server resource.
	 */
	public void setResourceId(String resourceId)
	{
		this.resourceId = resourceId;
	}
}
