package com.selneren.common.utils;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;

/**
 * Computes MD5 hashes (hex) of texts and files.
 */
public class HashUtil {

	private static final String ENCODING = "UTF-8";

	/**
	 * Hashes the contents of a text file line by line, so that the line endings do not matter.
	 *
	 * @param file the text file
	 * @return the hash
	 * @throws UncheckedIOException if the file cannot be read
	 */
	public String hashTextFileContents(File file) {
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), ENCODING));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					text.append(line).append('\n');
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read " + file, e);
		}
		return hashTextString(text.toString());
	}

	/**
	 * @param text the text
	 * @return the hash of the text
	 */
	public static String hashTextString(String text) {
		try {
			return DigestUtils.md5Hex(text.getBytes(ENCODING));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @param file the file
	 * @return the hash of the file's bytes, or null if the file cannot be read
	 */
	public static String hashFileContents(File file) {
		try {
			InputStream in = new FileInputStream(file);
			try {
				return DigestUtils.md5Hex(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
