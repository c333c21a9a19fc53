/*
 * Holds one module of an installation together with its name, version, action, location and named
 * resources, and turns them into a Properties map for the installer. generateModulePropertyMap
 * layers resource-derived properties under the module's own Module.* keys in one shared Properties
 * object, which also gathers values set through setProperty and setProperties. A nested comparator
 * orders version strings token by token, newest first.
 */
package com.selneren.installer;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.resource.Resource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class ModuleInstance {

	private String name;
	private String version;
	private String absoluteLocation;
	/**
	 * Replaced wholesale by setResources and returned by reference from getResources, so changes
	 * made by callers affect the property maps generated later.
	 */
	private Map<String, Resource> resources = new HashMap<String, Resource>();
	private List<String> resourceNames = new ArrayList<String>();
	private InstallInstructions installInstructions; 
	private InstallInstructions upgradeInstructions;
	private String action;
	/**
	 * Accumulates across calls: nothing is ever removed, and later writes of the same key replace
	 * earlier values.
	 */
	private Properties properties = new Properties();
	private String installedVersion;
	private static Log log = Logging.getLog(ModuleInstance.class);

	public static final String DEFAULT_MODULE_LEVEL_INSTALL_SCRIPT = "install_script.xml";
	public static final String MODULE_NAME_PROPERTY                = "Module.name";
	public static final String MODULE_VERSION_PROPERTY             = "Module.version";
	public static final String MODULE_ACTION_PROPERTY              = "Module.action";
	public static final String MODULE_INSTALLED_VERSION_PROPERTY   = "Module.installedVersion";
	public static final String MODULE_INSTALL_LOCATION             = "Module.location";
	public static final String MODULE_ABSOLUTE_LOCATION            = "Module.absoluteLocation";

	public static class Action {
		public static final String INSTALL = "install";
		public static final String UPGRADE = "upgrade";
	}
	
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	
	/**
	 * @return true if the action is 'install'
	 */
	public boolean isInstallAction() {
		// action must be set before this call; a different value, such as upgrade, gives false.
		return action.equals(Action.INSTALL);
	}

	/**
	 * @return true if the action is 'upgrade'
	 */
	public boolean isUpgradeAction() {
		return action.equals(Action.UPGRADE);
	}


	
	
	public InstallInstructions getInstallInstructions() {
		return installInstructions;
	}
	public void setInstallInstructions(InstallInstructions installInstructions) {
		this.installInstructions = installInstructions;
	}
	
	public String getLocation() {
		return absoluteLocation;
	}
	public void setLocation(String moduleLocation) {
		absoluteLocation = moduleLocation;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public Map<String, Resource> getResources() {
		return resources;
	}
	public void setResources(Map<String, Resource> resources) {
		this.resources = resources;
	}
	
	public List<String> getResourceNames() {
		return resourceNames;
	}
	public void setResourceNames(List<String> resourceNames) {
		this.resourceNames = resourceNames;
	}
	
	public InstallInstructions getUpgradeInstructions() {
		return upgradeInstructions;
	}
	public void setUpgradeInstructions(InstallInstructions upgradeInstructions) {
		this.upgradeInstructions = upgradeInstructions;
	}
	
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getInstalledVersion() {
		return installedVersion;
	}
	public void setInstalledVersion(String installedVersion) {
		this.installedVersion = installedVersion;
	}
	
	/**
	 * Resource properties go in first, so a resource property with the same key as a Module.*
	 * entry is overwritten. Properties rejects null values, so name, version, action and location
	 * must all be set; installedVersion is optional. The internal object is returned, not a copy.
	 */
	public Properties generateModulePropertyMap() {
		properties.putAll(generateResourcePropertyMap());
		
		properties.setProperty(MODULE_NAME_PROPERTY          , name);
		properties.setProperty(MODULE_VERSION_PROPERTY       , version);
		properties.setProperty(MODULE_ACTION_PROPERTY        , action);
		if (installedVersion != null) {
			properties.setProperty(MODULE_INSTALLED_VERSION_PROPERTY, installedVersion);
		}
		// Only the last path element is stored here, while the next line stores the full path.
		// Example: /opt/app/modules/core gives core.
		properties.setProperty(MODULE_INSTALL_LOCATION, getModuleDirectoryName());
		properties.setProperty(MODULE_ABSOLUTE_LOCATION, absoluteLocation);
		
		return properties;
	}
		
	/**
	 * Returns the last element of the stored path, or an empty string when no location has been
	 * set.
	 */
	public String getModuleDirectoryName() {
		return (absoluteLocation != null
			    ? new File(absoluteLocation).getName()
			    : "");
	}
	/* 
	 * Generates the resource names and values that could be used by each installer
	 */
	
	public Properties generateResourcePropertyMap() {
		
		log.debug("ModuleInstance:: generateResourcePropertyMap num of resources " + resources.size() );
		
		Collection<Resource> resourcesCol = resources.values();
	
		// Delegates the key and value naming to InstallerProperties, one call covering every
		// resource in this module's map.
		return InstallerProperties.generateQuestionsPropertyMap(resourcesCol);
	}
	public void setProperty(String propertyName, String propertyValue) {
		properties.setProperty(propertyName, propertyValue);
	}

	/**
	 * Merges into the existing properties instead of replacing them, so earlier keys not present
	 * in props survive.
	 */
	public void setProperties(Properties props) {
		properties.putAll(props);
	}
	
	public Properties getProperties() {
		return( properties );
	}
	
	
	/**
	 * Splits each version on '.', '_' and '-' and compares numeric tokens pairwise. The result is
	 * negated, so sorting puts higher versions first. Example: "2.10" against "2.9" finds 10
	 * greater than 9, returns -1, and "2.10" sorts ahead.
	 */
	public static class ModuleVersionComparator implements Comparator {
		public static final String TOKENS = "._-";
		public static final ModuleVersionComparator INSTANCE = new ModuleVersionComparator();
		@Override
		public int compare(Object o1, Object o2) {
			StringTokenizer t1 = new StringTokenizer(o1.toString(), TOKENS);
			StringTokenizer t2 = new StringTokenizer(o2.toString(), TOKENS);
			int result = 0;
			// The first differing token decides; equal tokens move on to the next pair.
			while (t1.hasMoreTokens() && t2.hasMoreTokens()) {
				int n1 = parseToken(t1.nextToken());
				int n2 = parseToken(t2.nextToken());
				result = (n1 < n2) ? -1 : (n1 == n2) ? 0 : 1;
				if (result != 0) {
					return reverseResult(result);
				}
			}
			// When all shared tokens match, the version with extra tokens counts as higher.
			// Example: "1.0.1" against "1.0" returns -1 after reversal, so "1.0.1" sorts first.
			if (t1.hasMoreTokens() && !t2.hasMoreTokens()) {
				result = 1;
			} else if (t2.hasMoreTokens() && !t1.hasMoreTokens()) {
				result = -1;
			}
			
			return reverseResult(result);
		}
		private int parseToken(String token) {
			// A non-numeric token such as "beta" parses to -1, so it ranks below 0 and equals any
			// other non-numeric token.
			int retval = Integer.MIN_VALUE;
			try {
				retval = Integer.parseInt(token);
			} catch (NumberFormatException nfe) {
				retval = -1;
			}
			return retval;
		}
		/**
		 * Turns the ascending comparison into descending order; 0 stays 0.
		 */
		private int reverseResult(int result) {
			return -1 * result;
		}
	}
	

}
