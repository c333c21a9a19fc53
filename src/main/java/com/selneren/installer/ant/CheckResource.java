package com.selneren.installer.ant;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.util.Map;

import org.apache.commons.io.FileSystemUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Custom Ant task to check for system resources that are required before an installation can proceed.
 * Currently only disk space requirements are supported.
 *
 */
public class
	CheckResource
	extends Task
{
	/**
	 * Only string-concatenated debug output goes through this logger; build failures are raised as
	 * BuildException.
	 */
	private static final Log log = Logging.getLog(CheckResource.class);

	//supported types of resource checking
	private final String DISK_SPACE = "disk_space";

	private String resourceType;
	private String volumeName;
	private String minResource;
	/**
	 * Set only by checkDiskSpace from minResource. Both it and the free space are in kilobytes.
	 */
	private double numMinResource; // the minResource converted into number

	@Override
	public void
		execute()
		throws BuildException
	{
		// verifyAttributes must run first. verifyProperties and the type test below call
		// resourceType.trim() and rely on it being non-null.
		verifyAttributes();
		verifyProperties();

		log.debug("Executing task CheckResource for type " + resourceType +
				" min resource " + minResource + " and volume " + volumeName);

		// verifyAttributes already rejects every other type, so this branch is always taken. A new
		// resource type needs both places changed.
		if (resourceType.trim().equalsIgnoreCase(DISK_SPACE))
		{
			checkDiskSpace();
		}
	}

	/**
	 * Checks that the specified volume has a minimum disk space available to install.
	 *
	 */
	private void
		checkDiskSpace()
	{
		long freeSpace = 0;
		try
		{
			// freeSpaceKb reports kilobytes, so minResource is read as kilobytes too.
			freeSpace = FileSystemUtils.freeSpaceKb(volumeName);
			log.debug("There are " + freeSpace + " Kb free space on volume " + volumeName);
		}
		catch (Exception e)
		{
			throw new BuildException("Exception while getting the free space from " + volumeName, e);
		}

		try
		{
			// Parsing happens after the free-space lookup, so a bad volume is reported before a
			// non-numeric minResource. Decimal values such as "1024.5" are accepted.
			numMinResource = Double.parseDouble(minResource);
		}
		catch (NumberFormatException ne)
		{
			throw new BuildException("Error while parsing ant task CheckResource. The minResource should be in a numeric format");
		}

		// An exact match is enough. With minResource "2048", 2048 Kb free passes and 2047 Kb
		// fails.
		if (freeSpace < numMinResource)
		{
			throw new BuildException("Disk space verification failed. Not enough space to install. Required space is " +
					numMinResource + " Kb and there are only " + new Double(freeSpace) + " Kb on " + volumeName);
		}
	}

	/**
	 * Verifies that the attributes provided for this ant task are valid.
	 *
	 */
	private void
		verifyAttributes()
	{
		// Blank or whitespace-only values count as missing. The type match is trimmed and
		// case-insensitive, so " DISK_SPACE " is accepted.
		if (resourceType == null || resourceType.trim().equals(""))
		{
			throw new BuildException("No resource type was provided for CheckResource ant task. The resourceType is a required attribute.");
		}
		if (!resourceType.trim().equalsIgnoreCase(DISK_SPACE))
		{
			throw new BuildException("Unsuppoerted resource type " + resourceType + " found in CheckResource ant task. The only supported " +
											"resource types are " + DISK_SPACE);
		}
		if (minResource == null || minResource.trim().equals(""))
		{
			throw new BuildException("No minimum resource was provided for CheckResource ant task. The minResource is a required attribute.");
		}
	}

	/**
	 * Verifies that the system properties for a resource check are being passed to this task.
	 *
	 */
	private void
		verifyProperties()
	{
		Project p = getProject();
	    Map properties = p.getProperties();

	    if (resourceType.trim().equalsIgnoreCase(DISK_SPACE))
	    {
		    // The volumeName attribute wins. The project property of the same name is used only
		    // when the attribute is unset.
		    if (properties.get("volumeName") == null && volumeName == null)
			{
				throw new BuildException("Attribute [volumeName] is required.");
			}
			if (volumeName == null)
			{
				volumeName = (String) properties.get("volumeName");
			}
	    }
	}
	/**
	 * Returns the type of resource being checked.
	 *
	 * @return
	 */
	public String
		getResourceType()
	{
		return resourceType;
	}
	/**
	 * Sets the type of resource that is going to be checked.
	 *
	 * @param resourceType
	 */
	public void
		setResourceType(String resourceType)
	{
		this.resourceType = resourceType;
	}
	/**
	 * Gets the volume name where this ant task should check for disk space, when used with disk_space resource type.
	 *
	 * @return
	 */
	public String
		getVolumeName()
	{
		return volumeName;
	}
	/**
	 * Sets the volume name where this ant task should check for disk space.
	 *
	 * @param volumeName
	 */
	public void
		setVolumeName(String volumeName)
	{
		this.volumeName = volumeName;
	}
	/**
	 * Gets the value of the minimum resource needed for the specific type of resource being checked.  When the
	 * disk_space resource type is being verified, the minimum resource is the minimum available disk space to install
	 * the application.
	 *
	 * @return
	 */
	public String
		getMinResource()
	{
		return minResource;
	}
	/**
	 * Sets the minimum required resource that is verified for the specific type of resource being checked.
	 *
	 * @param minResource
	 */
	public void
		setMinResource(String minResource)
	{
		this.minResource = minResource;
	}
}
