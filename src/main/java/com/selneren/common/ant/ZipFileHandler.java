package com.selneren.common.ant;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Handles the work of unzipping files into a directory. Can unzip an entire zip
 * file or an individual file if only the name is known.
 */
public class ZipFileHandler {

	private String zipPath;
	private String dir;
	/**
	 * Each unzip call overwrites z, so one handler must not unzip from two threads at once.
	 */
	private ZipFile z;

	/** Zero argument constructor */
	public ZipFileHandler() {
	}

	/**
	 * Constructor setting the path of the input zip file and the directory to
	 * expand the file into.
	 */
	public ZipFileHandler(String zipPath, String dir) {
		this.setZipPath(zipPath);
		this.setDir(dir);
	}

	/**
	 * Unzip the entire zip file into files. The files are expanded to the
	 * directory specified in the dir property. REQUIRES the dir property to
	 * be set previously.
	 */
	public void unZip() throws IOException {

		// The target directory must already exist; unZip() never creates it, but createDirectory
		// can.
		if (dir == null || !(new File(dir).isDirectory())) {
			throw new IOException("Directory to unzip files to is null or does not exist.");
		}

		try {
			// Open the File and start dealing with it
			z = new ZipFile(zipPath);
			Enumeration e = z.entries();

			while (e.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				// A file entry is written only if its parent directory already exists, either dir
				// itself or one made by an earlier directory entry.
				if (entry.isDirectory()) {
					// Assume directories are stored parents first then children.
					entryFile(entry.getName()).mkdirs();
				} else {
					// Pull out the file, then decompress it into the directory
					copyInputStream(z.getInputStream(entry), new BufferedOutputStream(new FileOutputStream(entryFile(entry.getName()))));
				}
			}// end while
			z.close();
		} catch (IOException ioe) {
			throw ioe;
		}
	}

	/**
	 * Call unzip and expand a single file. Internally constructs the parent
	 * directories of the file and returns the directory it was written to.
	 */
	public File unZip(String fileName) throws IOException {

		// Since we are accept a fileName and not an entry in the zip, we
		// must ensure that if the incoming fileName contains a directory
		// structure, we separate the file path from the file name for proper
		// assignment to the ZipEntry.
		int lastBackslash = fileName.lastIndexOf("\\");
		// Both separators are checked and the later one splits off the parent, e.g. "a/b\c.txt"
		// gives "a/b" and "a\b/c.txt" gives "a\b". A name with neither leaves parentPath empty.
		int lastSlash = fileName.lastIndexOf("/");
		String parentPath = "";
		//lets split off the parent path for use later
		if (lastBackslash > lastSlash && lastBackslash != -1) {
			parentPath = fileName.substring(0, lastBackslash);
		} else if (lastSlash != -1) {
			parentPath = fileName.substring(0, lastSlash);
		}

		if (zipPath == null || !(new File(zipPath)).isFile()) {
			throw new IOException("Zipfile was not found at zipPath: " + zipPath);
		}

		// A zip file that cannot be written is opened from a temporary copy
		String tempCopy = null;
		// The temporary copy is deleted in the finally block below.
		if ((new File(zipPath)).canWrite()) {
			z = new ZipFile(zipPath);
		} else {
			tempCopy = this.createTempCopy(zipPath);
			z = new ZipFile(tempCopy);
		}

		try {
		// The lookup uses fileName exactly as given, so it must match the entry name in the zip,
		// separators included.
		ZipEntry ze = z.getEntry(fileName);
		File f = entryFile(ze.getName());
		// Going through entryFile applies the same directory check to the parent. An empty
		// parentPath resolves to dir itself.
		File parent = entryFile(parentPath);

		//create the parent directory if it does not exist yet
		if (!parent.exists()) {
			parent.mkdirs();
		}

		// createNewFile returns false when the file already exists, so extracting over an existing
		// file ends here with an IOException.
		if (!f.createNewFile()) {
			throw new IOException("Unable to create directories for: " + f.getAbsolutePath());
		}

		new FileOutputStream(f).close();

		// Dump the file to the location given
		copyInputStream(
				z.getInputStream(ze),
				new BufferedOutputStream(new FileOutputStream(f)));

		if (!f.isFile()) {
			throw new IOException("File " + fileName + " was not correctly extracted.");
		}
		} finally {
			// Runs whether extraction succeeded or not.
			z.close();
			if (tempCopy != null) {
				new File(tempCopy).delete();
			}
		}

		// This returns the directory holding the file, not the file itself. For a top-level name
		// it is dir followed by a separator.
		return new File(dir + File.separator + parentPath);
	} // end method

	/** Creates a unique directory if a specific one was not chosen */
	public String createDirectory() throws IOException {

		// Create a tempfile, then chop off the file name to get
		// a unique directory path
		File temp = File.createTempFile("Foo", "Bar");

		int lastBackslash = temp.getAbsolutePath().lastIndexOf("\\");
		int lastSlash = temp.getAbsolutePath().lastIndexOf("/");
		String parentPath;

		if (lastBackslash > lastSlash) {
			parentPath = temp.getAbsolutePath().substring(0, lastBackslash);
		} else {
			parentPath = temp.getAbsolutePath().substring(0, lastSlash);
		}

		// No need to delete the tempfile, just concatenate uniqueness we used
		// to create the file with the current time in milleseconds as a dir
		// operating off of acceptable collisions.
		String dir = parentPath + File.separator + System.currentTimeMillis();

		// Create the directory and use it as the target directory
		if (dir == null) {
			throw new IOException("dir is null");
		} else {
			(new File(dir)).mkdir();
		}
		// The new directory becomes the target for later unzip calls on this handler.
		this.setDir(dir);
		return this.getDir();
	}// end method

	/** Resolves a zip entry name below the target directory. */
	private File entryFile(String name) throws IOException {
		// Canonical paths resolve ".." and links before the check. With dir "/out", the name
		// "../x" resolves to "/x" and is rejected.
		File target = new File(dir + File.separator + name);
		String basePath = new File(String.valueOf(dir)).getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath)
				&& !targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
			throw new IOException("Zip entry is outside of the target directory: " + name);
		}
		return target;
	}

	/** Creates a copy of the file and returns the absolutePath. */
	private String createTempCopy(String file) throws IOException {

		File f = new File(file);
		File retval = null;
		// createTempFile needs a prefix of at least three characters, and a millisecond timestamp
		// always has more.
		retval = File.createTempFile("" + System.currentTimeMillis(), "");
		copy(f, retval);
		return retval.getAbsolutePath();
	}

	/** Call to copy a file from the source to the destination. */
	private void copy(File source, File dest) throws IOException {
		FileChannel in = null, out = null;
		try {
			in = (new FileInputStream(source)).getChannel();
			out = (new FileOutputStream(dest)).getChannel();

			long size = in.size();
			// The whole source file is mapped read-only and written in a single call.
			MappedByteBuffer buf = in.map(FileChannel.MapMode.READ_ONLY, 0, size);

			out.write(buf);

		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Copies the input stream to the output stream, then closes both.
	 */
	public static final void copyInputStream(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];
		int len;
		// Copying ends only when read returns -1.
		while ((len = in.read(buffer)) >= 0) {
			out.write(buffer, 0, len);
		}
		in.close();
		out.close();
	}

	/** Set the path of the zip file. */
	public void setZipPath(String zipPath) {
		this.zipPath = zipPath;
	}

	/** Return the path of the zip file. */
	public String getZipPath() {
		return zipPath;
	}

	/** Set the value of the write path. */
	public void setDir(String dir) {
		this.dir = dir;
	}

	/** Gets the value of the directory value. */
	public String getDir() {
		return this.dir;
	}
}// end class
