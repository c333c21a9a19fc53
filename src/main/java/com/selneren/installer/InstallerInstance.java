package com.selneren.installer;

import com.selneren.installer.envdependency.EnvDependency;
import com.selneren.installer.resource.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This represents the instance of a single installer image. This is a generic class and field in this class 
 * are for use by all installer flows (ie. fresh, upgrade).
 */
public class InstallerInstance {
	
	// a list of products chosen in the preliminary interview question
	private List<Product> products;
	
	// a list of module instances for products chosen by the user
	private List<ModuleInstance> moduleInstances = new ArrayList<ModuleInstance>();
	
	// a map of resource instances keyed by resource name
	private Map<String, Resource> resources = new HashMap<String, Resource>();
	
	// a list of environment dependencies for all modules and their resources
	private List<EnvDependency> dependencies;
	
	// the target directory under which all modules will be installed
	private String targetDirectory;
	
	// specifies if that the database components (the oracle conenction resource) needs to be installed
	private boolean installDBComponents;
	
	// the erp for selected products
	private String erp;

	// specifies if only we should only verify the installation
	private boolean verifyOnly;
	
	// specifies if this is a service pack installation
	private boolean servicePack;
	
	// specifies if this is a hotfix installation
	private boolean hotfix;
	
	// the application server type for this instance
	private String appServerType;
	
	// a temporary directory for verify and SP installer
	private String temporaryDirectory;
	
	/**
	 * Package-private, so classes in this package may set it directly; it stays null until set.
	 */
	InstallInstructions preInstallInstructions; 
	
	InstallInstructions postInstallInstructions;
	
	/**
	 * 
	 * @return List of InstallerProducts specified for this installer instance
	 */
	public List<Product> getProducts() {
		// Null until setProducts is called, because the field has no initializer.
		return products;
	}

	/**
	 * 
	 * @param products the products to be installed
	 */
	public void setProducts(List<Product> products) {
		this.products = products;
	}

   /**
    * @return List of module instances that need to be installed. ie. the modules that are part of above products
    */
	public List<ModuleInstance> getModuleInstances() {
		// Returns the live list, so changes made by callers show up in this instance. It starts
		// empty and is never null unless null is passed to setModuleInstances.
		return moduleInstances;
	}

	/**
	 * Settings the module instances to install
	 * @param moduleInstances module instances to install
	 */
	public void setModuleInstances(List<ModuleInstance> moduleInstances) {
		// Keeps the given list itself in place of the current one; nothing is merged.
		this.moduleInstances = moduleInstances;
	}

	/**
	 * @return a map of resources with their names as keys
	 */
	public Map<String, Resource> getResources() {
		return resources;
	}

	/**
	 * Adds the given resources to the map of resources
	 * @param resources the resources to add
	 */
	public void setResources(Map<String, Resource> resources) {
		// Merges rather than replaces: names already present take the new resource, and all other
		// entries stay. A null map throws NullPointerException from putAll.
		this.resources.putAll(resources);
	}

	/**
	 * Get a given  resource by name
	 * @param resourceName the name of the resource
	 * @return the resource, or null if there is no resource with that name
	 */
	public Resource getResource(String resourceName) {
		Object obj;
		Resource resource = null;

		// Null both when the name is absent and when the name maps to null.
		obj = resources.get(resourceName);
		if (obj != null){
			resource = (Resource)obj;
		}
		return resource;
	}
	
	/**
	 * @return List of environment dependencies for this installer instance
	 */
	public List<EnvDependency> getDependencies() {
		// Null until setDependencies is called.
		return dependencies;
	}

	/**
	 * Sets a List of environment dependencies for this installer instnace
	 * @param dependencies
	 */
	public void setDependencies(List<EnvDependency> dependencies) {
		this.dependencies = dependencies;
	}
	
	/**
	 * 
	 * @return the directory where this installer instance will be installed
	 */
	public String getTargetDirectory() {
		return targetDirectory;
	}

    /**
     * Sets the target directory where this installer instance will be installed
     * @param targetDirectory
     */
	public void setTargetDirectory(String targetDirectory) {
		this.targetDirectory = targetDirectory;
	}

	/**
	 * 
	 * @return true if the installer instance needs to install database components
	 */
	public boolean installDBComponents() {
		// False unless set; the verify flow always sets it to true.
		return installDBComponents;
	}

	/**
	 * Sets the flag indicating if the database components nees to be installed
	 * @param installDBComponents
	 */
	public void setInstallDBComponents(boolean installDBComponents) {
		this.installDBComponents = installDBComponents;
	}

	/**
	 * 
	 * @return the type of the ERP for which products are installed in this installer instance
	 */
	public String getErp() {
		// Precondition: setErp must have run first. Otherwise erp is null and this throws
		// NullPointerException. The stored value is already lower case.
		return erp.toLowerCase();
	}

	/**
	 * Sets the type of the ERP for which products are installed in this installer instance 
	 * @param erp
	 */
	public void setErp(String erp) {
		// Stored in lower case, so "Oracle" and "ORACLE" both become "oracle". A null erp throws
		// NullPointerException.
		this.erp = erp.toLowerCase();
	}
	
	/**
	 * False by default; the InstallerVerify constructor sets it to true.
	 */
	public boolean isVerifyOnly() {
		return verifyOnly;
	}

	public void setVerifyOnly(boolean verifyOnly) {
		this.verifyOnly = verifyOnly;
	}
	
	/**
	 * These flags default to false, and nothing in this class keeps servicePack and hotfix
	 * exclusive of each other.
	 */
	public boolean isServicePack() {
		return servicePack;
	}

	public void setServicePack(boolean servicePack) {
		this.servicePack = servicePack;
	}
	
	public boolean isHotfix() {
		return hotfix;
	}

	public void setHotfix(boolean hotfix) {
		this.hotfix = hotfix;
	}

	public String getAppServerType() {
		return appServerType;
	}

	public void setAppServerType(String appServerType) {
		this.appServerType = appServerType;
	}

	public String getTemporaryDirectory() {
		return temporaryDirectory;
	}

	public void setTemporaryDirectory(String temporaryDirectory) {
		this.temporaryDirectory = temporaryDirectory;
	}

	public InstallInstructions getPostInstallInstructions() {
		return postInstallInstructions;
	}

	public void setPostInstallInstructions(
			InstallInstructions installInstructions) {
		this.postInstallInstructions = installInstructions;
	}

	public InstallInstructions getPreInstallInstructions() {
		return preInstallInstructions;
	}

	public void setPreInstallInstructions(
			InstallInstructions installInstructions) {
		this.preInstallInstructions = installInstructions;
	}
	
	// used for display purposes in the summary interview
	private String displayErp;
	/**
	 * These display strings are only stored for the summary; no other member of this class reads
	 * them.
	 */
	private String displayProducts;
	private String displayInstallType;
	private String displayAppServerType;
	
	public String getDisplayErp() {
		return displayErp;
	}

	public void setDisplayErp(String displayErp) {
		this.displayErp = displayErp;
	}

	public String getDisplayProducts() {
		return displayProducts;
	}

	public void setDisplayProducts(String displayProducts) {
		this.displayProducts = displayProducts;
	}
	
	public String getDisplayInstallType() {
		return displayInstallType;
	}
	
	public void setDisplayInstallType(String displayType) {
		this.displayInstallType = displayType;
	}

	public String getDisplayAppServerType() {
		return displayAppServerType;
	}

	public void setDisplayAppServerType(String displayAppServerType) {
		this.displayAppServerType = displayAppServerType;
	}

	/**
	 * property name used to retrieve an installer property for installer location 
	 */
	public static final String INSTALL_DIRECTORY_PROPERTY = "installDirectory";
	
	/**
	 * property name used to retrieve an installer property for temporary installer location 
	 */
	public static final String INSTALL_TEMP_DIRECTORY_PROPERTY = "tempDirectory";
	
	/**
	 * property name used to retrieve an installer property for installer image location 
	 */
	public static final String INSTALL_IMAGE_DIRECTORY_PROPERTY = "installerImageDirectory";
	
	/**
	 * property name used to retrieve an installer property for location of where we build the installers 
	 * (ie. appinst will put here a product ear, a database dump, etc)
	 */
	public static final String INSTALL_APPS_DIRECTORY_PROPERTY = "appInstallDirectory";	
	
	/**
	 * property name used to retrieve an installer property for location of where we build the installers scripts
	 */
	public static final String INSTALL_SCRIPT_DIRECTORY_PROPERTY = "scriptInstallDirectory";	
	
	/**
	 * property name used to retrieve the installer property for the ERP type (i.e. ig, oracle, etc)
	 */
	public static final String INSTALL_SCRIPT_ERP_TYPE = "erpType";	
	
	/**
	 * property name used to retrieve the installer property for a service pack installation (true/false)
	 */
	public static final String INSTALL_SCRIPT_SERVICE_PACK = "servicePack";	
	
	/**
	 * property name used to retrieve the installer property for a hotfix installation (true/false) 
	 */
	public static final String INSTALL_SCRIPT_HOTFIX = "hotfix";	
}
