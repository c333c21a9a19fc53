package com.selneren.installer.ant;

import com.selneren.common.utils.DirectoryCreator;

import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Ant task that creates the document root structure at rootLocation, or removes it when
 * removeDocRoot is "true". The work is delegated to DirectoryCreator.
 */
public class
	CreateDocRoot
	extends Task
{
	private String resourceId;
	private String removeDocRoot;
	private String rootLocation; //The DTM document root location
	private Map properties; //Properties of the Ant project.
	/**
	 * Passed through to DirectoryCreator on both create and remove.
	 */
	private boolean testingMode = false;

	public void
		execute()
		throws BuildException
	{
		// Attributes are checked before the project is read, so a missing attribute is reported
		// even when the project has no properties.
		verifyAttributes();
		log("Attribute resourceId: " + resourceId, Project.MSG_DEBUG);

		//get and verify all the properties have been supplied to this ant task.
		Project p = getProject();
		properties = p.getProperties();
		verifyProperties();

		try
		{
			DirectoryCreator dir = new DirectoryCreator();
			// Only "true", in any case, removes. Null or any other value, such as "yes", creates.
			if (removeDocRoot != null && removeDocRoot.equalsIgnoreCase("true"))
			{
				dir.remove(rootLocation, getTestingMode());
			}
			else
			{
				dir.create(rootLocation, getTestingMode());
			}
		}
		catch (Exception e)
		{
			// Any failure from create or remove is logged and rethrown with its cause, which stops
			// the build.
			log("Exception thrown while creating or removing the document root structure " + e);
			throw new BuildException("Exception thrown while creating or removing the document root structure ", e);
		}

	}

	private void
		verifyProperties()
	{
		if (properties == null || properties.size() <= 0)
		{
			throw new BuildException("Properties are null or empty.");
		}
	}
	/**
	 * Verifyies that attributes have been provided to this ant task to operate.
	 *
	 */
	private void
		verifyAttributes()
	{
		if (resourceId == null)
		{
			throw new BuildException("Attribute [resourceId] is required.");
		}
		// Only null is rejected. An empty path is passed on to DirectoryCreator.
		if (rootLocation == null)
		{
			throw new BuildException("The DTM document root was not supplied");
		}
	}

	/**
	 * Sets the resourceId used to identify this task in the system resources descriptor file.
	 *
	 * @param resourceId
	 */
	public void
		setResourceId(String resourceId)
	{
		this.resourceId = resourceId;
	}
	/**
	 * Gets the resourceId used to identify this task in the system resources descriptor file.
	 *
	 * @return
	 */
	public String
		getResourceId()
	{
		return resourceId;
	}

	public void
		setRemoveDocRoot(String removeDocRoot)
	{
		this.removeDocRoot = removeDocRoot;
	}

	public String
		getRemoveDocRoot()
	{
		return removeDocRoot;
	}

	/**
	 * Gets the document root for the DTM application.
	 *
	 * @return
	 */
	public String
		getRootLocation()
	{
		return rootLocation;
	}
	/**
	 * Sets the document root for the DTM application.
	 *
	 * @param docRootLocation
	 */
	public void
		setRootLocation(String docRootLocation)
	{
		this.rootLocation = docRootLocation;
	}

	/**
	 * Sets the testing mode for this task.  If testing mode is true, then under normal results
	 * the creation or removal of a document root structure on the file system will be mocked up.
	 *
	 * @param isTesting
	 */
	public void
		setTestingMode(boolean isTesting)
	{
		testingMode = isTesting;
	}

	/**
	 * Returns whether testing mode or not for this ant task.
	 * @return
	 */
	public boolean
		getTestingMode()
	{
		return testingMode;
	}

}
