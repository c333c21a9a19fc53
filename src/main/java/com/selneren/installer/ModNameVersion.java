/*
 * Pairs a module name with one of its versions; both are fixed at construction and are read
 * through getters.
 */
package com.selneren.installer;

/**
 * A module name with one of its versions.
 */
public class ModNameVersion {

	private final String moduleName;
	private final String moduleVersion;

	public ModNameVersion(String moduleName, String moduleVersion) {
		this.moduleName = moduleName;
		this.moduleVersion = moduleVersion;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getModuleVersion() {
		return moduleVersion;
	}

	/**
	 * Joins name and version with a dollar sign, so "core" and "2.1" give "core$2.1"; a null part
	 * prints as "null".
	 */
	public String toString() {
		return moduleName + "$" + moduleVersion;
	}
}
