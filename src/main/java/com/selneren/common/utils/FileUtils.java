package com.selneren.common.utils;

import com.selneren.common.ant.ZipFileHandler;
import com.selneren.common.exception.CommonException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * File helpers.
 */
public class FileUtils {

	private static final String ENCODING = "UTF-8";

	private FileUtils() {
	}

	/**
	 * Writes the text to a new temporary file, deleted when the JVM exits.
	 *
	 * @param text the text
	 * @return the temporary file
	 * @throws IOException if the file cannot be written
	 */
	public static File writeToTempFile(String text) throws IOException {
		File file = File.createTempFile("installer", ".xml");
		file.deleteOnExit();
		writeToFile(text, file);
		return file;
	}

	/**
	 * Writes the text to the file, replacing its contents.
	 *
	 * @param text the text
	 * @param file the file
	 * @throws IOException if the file cannot be written
	 */
	public static void writeToFile(String text, File file) throws IOException {
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), ENCODING);
		try {
			writer.write(text);
		} finally {
			writer.close();
		}
	}

	/**
	 * @param ancestor the possible ancestor directory
	 * @param dir the directory
	 * @return true if dir is ancestor itself or lies below it.
	 */
	public static boolean isAncestorDirectory(File ancestor, File dir) {
		for (File f = dir; f != null; f = f.getParentFile()) {
			if (f.equals(ancestor)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies a file, overwriting the destination.
	 *
	 * @param from source file
	 * @param to destination file
	 * @throws CommonException if the file cannot be copied
	 */
	public static void copyFile(File from, File to) throws CommonException {
		copyFile(from, to, true);
	}

	/**
	 * Copies a file.
	 *
	 * @param from source file
	 * @param to destination file
	 * @param overwrite true to replace an existing destination file
	 * @throws CommonException if the file cannot be copied
	 */
	public static void copyFile(File from, File to, boolean overwrite) throws CommonException {
		if (to.exists() && !overwrite) {
			return;
		}
		try {
			if (to.getParentFile() != null) {
				to.getParentFile().mkdirs();
			}
			InputStream in = new FileInputStream(from);
			try {
				OutputStream out = new FileOutputStream(to);
				try {
					copy(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new CommonException("Cannot copy file " + from + " to " + to, e);
		}
	}

	/**
	 * Deletes a file, or a directory with all its contents.
	 *
	 * @param file the file or directory
	 * @throws CommonException if something cannot be deleted
	 */
	public static void deleteFileOrDirectory(File file) throws CommonException {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFileOrDirectory(child);
			}
		}
		if (file.exists() && !file.delete()) {
			throw new CommonException("Cannot delete " + file.getAbsolutePath());
		}
	}

	/**
	 * Zips a directory. The entries are relative to the directory.
	 *
	 * @param dir the directory
	 * @param zip the zip file to write
	 * @throws IOException if the zip cannot be written
	 */
	public static void zipDirectory(File dir, File zip) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		try {
			zipEntries(dir, "", out);
		} finally {
			out.close();
		}
	}

	private static void zipEntries(File dir, String prefix, ZipOutputStream out) throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			String name = prefix + child.getName();
			if (child.isDirectory()) {
				out.putNextEntry(new ZipEntry(name + "/"));
				out.closeEntry();
				zipEntries(child, name + "/", out);
			} else {
				out.putNextEntry(new ZipEntry(name));
				InputStream in = new FileInputStream(child);
				try {
					copy(in, out);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		}
	}

	/**
	 * Unzips a zip file into a directory.
	 *
	 * @param dest the directory
	 * @param zip the zip file
	 * @throws IOException if the zip cannot be read or a file cannot be written
	 */
	public static void unZipFile(File dest, ZipFile zip) throws IOException {
		dest.mkdirs();
		try {
			new ZipFileHandler(zip.getName(), dest.getAbsolutePath()).unZip();
		} finally {
			zip.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
