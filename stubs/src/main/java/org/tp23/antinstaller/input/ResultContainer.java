/*
 * Stand-in for AntInstaller (org.tp23.antinstaller): the answers collected by the pages.
 */
package org.tp23.antinstaller.input;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the value of every input, keyed by its <code>property</code> attribute.
 */
public class ResultContainer {

	private final Map<String, String> properties = new HashMap<String, String>();

	public void setProperty(String property, String value) {
		properties.put(property, value);
	}

	public Map<String, String> getAllProperties() {
		return properties;
	}
}
