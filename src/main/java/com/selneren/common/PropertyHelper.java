package com.selneren.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * Stores properties sorted by key, without the date comment, in a form {@link Properties#load} reads.
 */
public class PropertyHelper {

	private static final String ENCODING = "ISO-8859-1";

	private PropertyHelper() {
	}

	/**
	 * @param props the properties
	 * @param out the stream written to (not closed)
	 * @throws IOException if the stream cannot be written
	 */
	public static void store(Properties props, OutputStream out) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		props.store(text, null);
		String[] lines = text.toString(ENCODING).split("\r?\n");
		Arrays.sort(lines);
		StringBuilder sorted = new StringBuilder();
		for (String line : lines) {
			if (line.length() > 0 && !line.startsWith("#")) {
				sorted.append(line).append(System.getProperty("line.separator"));
			}
		}
		out.write(sorted.toString().getBytes(ENCODING));
		out.flush();
	}
}
