/*
 * In-memory snapshot of a target registry: module names and module instances, resources by name, a
 * flat property map and the registry file name. The string constants are the key parts and default
 * file names used to address entries. Getters return the live collections, so changes that callers
 * make alter this registry directly.
 */
package com.selneren.installer;

import com.selneren.installer.resource.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TargetRegistry {

    /**
     * TargetRegistryManagerLocal writes the local registry under this name inside the installer's
     * target directory.
     */
    public static final String DEFAULT_TARGET_REGISTRY_FILE_NAME = "target_registry.properties";
    public static final String DEFAULT_TARGET_REGISTRY_SERVICE_FILE_NAME =
            "target_registry_service.properties";

    /**
     * Property names such as "version" end dot-separated keys, and
     * TargetRegistryManagerLocal.processResponse hash-checks every database row whose name ends in
     * ".version".
     */
    public static final String MODULE_ROOT = "MODULE";
    public static final String MODULE_NAMES = "names";
    public static final String MODULE_PROPERTY_VERSION = "version";
    public static final String MODULE_PROPERTY_INSTALL_DATE = "install_date";
    public static final String MODULE_PROPERTY_UPGRADE_DATE = "upgrade_date";
    public static final String MODULE_IN_PROGRESS = "IN_PROGRESS";

    public static final String PRODUCT_ROOT = "PRODUCT";
    public static final String PRODUCT_PROPERTY_VERSION = "version";
    public static final String PRODUCT_PROPERTY_INSTALL_DATE = "install_date";

    public static final String RESOURCE_ROOT = "RESOURCE";
    public static final String RESOURCE_NAMES = "names";
    public static final String RESOURCE_PROPERTY_TYPE = "type";
    public static final String RESOURCE_PROPERTY_DESCRIPTION = "description";
    public static final String RESOURCE_PROPERTY_UPGRADE_ONLY = "upgrade_only";
    public static final String RESOURCE_PROPERTY_INSTALL_ONLY = "install_only";
    public static final String RESOURCE_PROPERTY_FOR_PRODUCTS = "for_products";
    public static final String RESOURCE_PROPERTY_FOR_ERPS = "for_erps";

    public static final String OS_ROOT = "OS";
    public static final String OS_PROPERTY_NAME = "name";
    public static final String OS_PROPERTY_VERSION = "version";
    public static final String OS_PROPERTY_PATCH = "patch";

    /**
     * Unlike the other constants, this is a complete key: the RESOURCE root joined to the
     * mvtrs_url property with a dot.
     */
    public static final String MVTRS_URL = "RESOURCE.mvtrs_url";

    // List of module names; when set from module instances each name carries "$" and its version.
    private List<String> modules = new ArrayList<String>();

    // List of existing modules with a given version.
    private List<ModuleInstance> moduleInstances = new ArrayList<ModuleInstance>();

    /**
     * The collections start empty, so getters return non-null values until a setter passes null.
     */
    private Map<String, Resource> resources = new HashMap<String, Resource>();

    private Map<String, String> properties = new HashMap<String, String>();

    private String fileName;

    public TargetRegistry() {
        return;
    }

    public TargetRegistry(String targetRegistryName) {
        this.fileName = targetRegistryName;
    }

    public String getProperty(String propName) {
        return this.properties.get(propName);
    }

    public List<String> getModules() {
        return modules;
    }

    public List<ModuleInstance> getModuleInstances() {
        return moduleInstances;
    }

    public Map<String, Resource> getResources() {
        return resources;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Replaces both lists. modules is rebuilt from the instances as name + "$" + version, so
     * module "core" at version "2.1" becomes "core$2.1" and two versions of one module stay
     * distinct. A null argument leaves moduleInstances null and modules empty.
     */
    protected void setModuleInstances(List<ModuleInstance> moduleInstances) {
        // add the versions to the module names to be able to
        // differentiate between modules of same name but different versions
        this.moduleInstances = moduleInstances;
        // Save the names separately
        this.modules = new ArrayList<String>();
        if (moduleInstances != null) {
            for (int i = 0; i < moduleInstances.size(); i++) {
                ModuleInstance mi = moduleInstances.get(i);
                modules.add(mi.getName().concat("$").concat(mi.getVersion()));
            }
        }
    }

    protected void setResources(Map<String, Resource> resources) {
        this.resources = resources;
    }

    /**
     * Stores the given map itself; getProperty then reads from it and returns null for any key it
     * lacks.
     */
    protected void setProperties(Map properties) {
        this.properties = properties;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Replaces only the name list and leaves moduleInstances unchanged, so the two lists need not
     * match after this call.
     */
    public void setModules(List<String> modules) {
        this.modules = modules;
    }

}
