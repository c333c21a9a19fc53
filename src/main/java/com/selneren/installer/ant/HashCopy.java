package com.selneren.installer.ant;

import com.selneren.common.exception.CommonException;
import com.selneren.common.utils.FileUtils;
import com.selneren.common.utils.HashUtil;
import com.selneren.common.utils.ObjectUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * {@link org.apache.tools.ant.Task} that copies a file to a destination only when the contents differ,
 * backing up an existing destination file with a timestamp suffix first.
 */
public class
	HashCopy
	extends Task
{
	private File fromFile;
	private File toFile;

	/* (non-Javadoc)
	 * @see org.apache.tools.ant.Task#execute()
	 */
	public void
		execute()
		throws BuildException
	{
		//verify the task definition is valid
		verifyTask();

		boolean copy = true;

		// A missing destination is copied without hashing.
		if (toFile.exists())
		{
			//check to see if the contents on the fromFile are the same as the contents of the toFile
			String fromHash = HashUtil.hashFileContents(fromFile);
			String toHash = HashUtil.hashFileContents(toFile);

			// Differing content means the destination will be overwritten, so it is backed up
			// first. Equal content skips the copy entirely.
			if (!ObjectUtil.getInstance().areEqual(fromHash, toHash))
			{
				//the contents have changed
				//back up the existing file so the differences can be viewed
				DateFormat df = new SimpleDateFormat("yyyyMMdd.HHmmss");
				// The suffix has one-second resolution, so two runs within the same second produce
				// the same backup name.
				File toFileBackup = new File(toFile.getParentFile(), toFile.getName() + "." + df.format(new Date()));

				log("Backing up [" + toFile.getAbsolutePath() + "] to new file [" + toFileBackup.getAbsolutePath() + "].");
				try
				{
					FileUtils.copyFile(toFile, toFileBackup);
				}
				catch (CommonException cex)
				{
					log("Failed to back up [" + toFile.getAbsolutePath() + "] to new file [" + toFileBackup.getAbsolutePath() + "].");
					// A failed backup stops the task before the destination is overwritten.
					throw new BuildException(cex);
				}
			}
			else
			{
				//do NOT copy the file.
				copy = false;
			}
		}

		if (copy)
		{
			//these files are different
			log("Copying file [" + fromFile.getAbsolutePath() + "] to [" + toFile.getAbsolutePath() + "].");
			try
			{
				FileUtils.copyFile(fromFile, toFile);
			}
			catch (CommonException cex)
			{
				log("Failed to copy file [" + fromFile.getAbsolutePath() + "] to [" + toFile.getAbsolutePath() + "].");
				throw new BuildException(cex);
			}
		}
		else
		{
			//these files are the same...
			log("File [" + fromFile.getAbsolutePath() + "] already exists at ["
					+ toFile.getAbsolutePath() + "].");
		}
	}
	/**
	 * Sets the fromFile to be copied.
	 *
	 * @param file
	 */
	public void
		setFromFile(File file)
	{
		this.fromFile = file;
	}

	/**
	 * Sets the destination file being copied to.
	 *
	 * @param file
	 */
	public void
		setToFile(File file)
	{
		this.toFile = file;
	}

	/**
	 * Verifies the task definition.
	 *
	 */
	protected void
		verifyTask()
	{
		//check that the fromFile was supplied
		if (fromFile == null)
		{
			// The source checks run first. A missing, absent or directory fromFile fails before
			// toFile is examined.
			throw new BuildException("Missing required attribute [fromFile] on task.");
		}

		//check that the fromFile exists
		if (!fromFile.exists())
		{
			throw new BuildException(
					"Source file [" + fromFile.getAbsolutePath() + "] specified does not exist.");
		}

		//check that the fromFile is a file, not a directory
		if (fromFile.isDirectory()) {
			throw new BuildException("Source file [" +
					fromFile.getAbsolutePath() + "] is a directory and not a file.");
		}

		//check that the toFile was supplied
		if (toFile == null) {
			throw new BuildException("Missing required attribute [toFile] on task.");
		}

		//check that the toFile is a file, not a directory
		if (toFile.exists()) {
			// A destination that does not exist yet is accepted. Only an existing directory is
			// rejected.
			if (toFile.isDirectory()) {
				throw new BuildException("Destination file [" +
						toFile.getAbsolutePath() + "] is a directory and not a file.");
			}
		}

		//create parent directories if necessary
		toFile.getParentFile().mkdirs();
	}
}
