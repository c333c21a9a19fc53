package com.selneren.installer.tools;

import com.selneren.installer.ModuleInstance;

/**
 * Describes a module (name, version and database objects).
 */
public class Module extends ModuleInstance {
	/**
	 * These are public and non-final. DEFAULT_VERSION is read when a module is constructed, so
	 * changing it affects only modules built afterwards.
	 */
	public static String DEFAULT_VERSION = "5.10.9";
	public static String DEFAULT_INSTALLER_VERSION = "6.0";
	public static String DEFAULT_ADVISOR_VERSION = "0.9";

	private String databaseType;
	private String databaseObject;
	private String dependencyType;
	private String dependencyObject;

	/**
	 * Constructor for Module.
	 * @param moduleId - module id
	 * @param databaseType - type of database object of the module
	 * @param databaseObject - name of database object of the module
	 */
	Module(String moduleId, String databaseType, String databaseObject) {
		// Modules built without a version get DEFAULT_VERSION.
		this(moduleId, DEFAULT_VERSION, databaseType, databaseObject);
	}

	/**
	 * Constructor for Module.
	 * @param moduleId - module id
	 * @param version - version of module to install
	 * @param databaseType - type of database object of the module
	 * @param databaseObject - name of database object of the module
	 */
	Module(String moduleId, String version, String databaseType, String databaseObject) {
		// Without dependency arguments, both dependency fields stay null and their getters return
		// null.
		this(moduleId, version, databaseType, databaseObject, null, null);
	}

	/**
	 * Constructor for Module.
	 * @param moduleId - module id
	 * @param version - version of module to install
	 * @param databaseType - type of database object of the module
	 * @param databaseObject - name of database object of the module
	 * @param dependencyType - type of database object of the dependency
	 * @param dependencyObject - name of database object of the dependency
	 */
	Module(String moduleId, String version, String databaseType, String databaseObject, String dependencyType, String dependencyObject) {
		// Name and version are kept by ModuleInstance. Only the database fields live in this
		// class.
		super.setName(moduleId);
		super.setVersion(version);
		this.databaseType = databaseType;
		this.databaseObject = databaseObject;
		this.dependencyType = dependencyType;
		this.dependencyObject = dependencyObject;
	}

	/**
	 * Returns the type of database object this module depends on.
	 * @return databaseType.
	 */
	public String getDatabaseType(){
		// Returns the databaseType given to the constructor, which is the module's own object. The
		// dependency's type comes from getDependencyDatabaseType.
		return databaseType;
	}

	/**
	 * Returns the name of the database object this module depends on.
	 */
	public String getDatabaseObject(){
		return databaseObject;
	}

	/**
	 *Returns the type of database object this module has a dependency on.
	 */
	public String getDependencyDatabaseType(){
		return dependencyType;
	}

	/**
	 * Returns the name of the database object this module has a dependency on.
	 */
	public String getDependencyDatabaseObject(){
		return dependencyObject;
	}
}
