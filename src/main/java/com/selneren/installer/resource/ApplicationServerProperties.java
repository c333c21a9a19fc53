package com.selneren.installer.resource;

import com.selneren.installer.ComponentMetadata;
import com.selneren.installer.InstallerException;

import java.util.HashMap;
import java.util.Map;

/**
 * The connection properties of an application server resource, under the names
 * <code>AppServer.type/host/port/requestPort/instance/user/password/ssl/domainLocation</code>.
 */
public class ApplicationServerProperties {

	public static final String PREFIX = "AppServer.";

	/** Component names read for each property, the first one the resource has wins. */
	private static final String[][] COMPONENTS = {
		{ "host", "host" },
		{ "port", "port" },
		{ "requestPort", "requestPort" },
		{ "instance", "instance" },
		{ "user", "oasAdminUser", "adminUserName" },
		{ "password", "oasAdminPassword", "adminPassword" },
		{ "ssl", "asSSL" },
		{ "domainLocation", "domain.location" }
	};

	private ApplicationServerProperties() {
	}

	/**
	 * Reads the connection properties of an application server resource. The type is the one
	 * of the server family: the resource class that directly extends {@link ApplicationServerResource}
	 * (so an AnalyticsOracleAppServer gives "OracleAppServer").
	 *
	 * @param resource the resource.
	 * @return the properties, or null when the resource is not an application server.
	 * @throws InstallerException if the properties cannot be read.
	 */
	public static Map<String, String> getProperties(Resource resource) throws InstallerException {
		if (!(resource instanceof ApplicationServerResource)) {
			return null;
		}
		Class<?> family = resource.getClass();
		while (family.getSuperclass() != ApplicationServerResource.class) {
			family = family.getSuperclass();
		}
		Map<String, ComponentMetadata> components = resource.getComponentsMetadata();
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(PREFIX + "type", family.getSimpleName());
		for (String[] names : COMPONENTS) {
			for (int i = 1; i < names.length; i++) {
				ComponentMetadata component = components.get(names[i]);
				if (component != null) {
					properties.put(PREFIX + names[0], component.getValue());
					break;
				}
			}
		}
		return properties;
	}
}
