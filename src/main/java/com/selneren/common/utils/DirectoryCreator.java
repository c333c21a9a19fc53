package com.selneren.common.utils;

import com.selneren.common.exception.CommonException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.io.File;

/**
 * Creates or removes the document root directory. In testing mode the file system is left unchanged.
 */
public class DirectoryCreator {
	private static final Log log = Logging.getLog(DirectoryCreator.class);

	/**
	 * Creates the document root directory.
	 *
	 * @param root the document root location
	 * @param testingMode true to only log what would be done
	 * @throws CommonException if the directory cannot be created
	 */
	public void create(String root, boolean testingMode) throws CommonException {
		File dir = new File(root);
		log.info("Creating document root " + dir.getAbsolutePath());
		if (!testingMode && !dir.isDirectory() && !dir.mkdirs()) {
			throw new CommonException("Cannot create the document root " + dir.getAbsolutePath());
		}
	}

	/**
	 * Removes the document root directory with its contents.
	 *
	 * @param root the document root location
	 * @param testingMode true to only log what would be done
	 * @throws CommonException if the directory cannot be removed
	 */
	public void remove(String root, boolean testingMode) throws CommonException {
		File dir = new File(root);
		log.info("Removing document root " + dir.getAbsolutePath());
		if (!testingMode) {
			FileUtils.deleteFileOrDirectory(dir);
		}
	}
}
