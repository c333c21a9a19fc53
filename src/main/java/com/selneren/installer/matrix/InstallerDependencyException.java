/*
 * Defines the error type of the module-dependency code and the fixed message texts it reports.
 * Callers pass one of the constants as the message and sometimes add a detail, either by string
 * concatenation or through the two-string constructors, which join message and detail with a
 * colon. Every constructor hands the resulting text, and any cause, on to InstallerException.
 */
package com.selneren.installer.matrix;

import com.selneren.installer.InstallerException;

public class InstallerDependencyException extends InstallerException {

	/**
	 * A fixed stream identifier, so serialized instances written and read by different builds pass
	 * the class-version check.
	 */
	private static final long serialVersionUID = -245264206720484753L;

	/*
	 * various error messages of the Installer dependency module
	 */

	public static final String INVALID_MODNAME_VERSION_FORMAT = "The input string is not of <ModName>$<ModVersion> format!";
	public static final String EMPTY_MODNAME = "The module name is empty!";
	public static final String EMPTY_MODVERSION = "The module version is empty!";
	/**
	 * getSingleVersion passes the module name through the two-string constructor, so a module modA
	 * holding two versions produces this text followed by ":modA".
	 */
	public static final String MORE_THAN_1VERSION_FOR_1MODULE = "There are more than one module versions for the given module name";
	public static final String NULL_DEPENDENCY_MATRIX = "The dependency matrix is null! Cause: The compatibiltiy matrix may be null or empty!";
	public static final String MISSING_MODULE = "Could not find required module ";
	public static final String PRODUCT_HAS_NO_MODULES = "In the top-level install script, "
		+ "there is no supporting module for the selected product";
	public static final String INVALID_PRODUCT = "The Product supplied in the preliminary_interview.properties "
		+ "file is not valid." + " Please enter a valid Product and rerun the generate interview template script.";
	public static final String EMPTY_MOD_NAME = "The module name is empty!";
	public static final String EMPTY_MOD_VERSION = "The module version is empty!";
	public static final String NO_MODULE_FROM_UNION_TARGET_AND_IMAGE = "There is no module from either install image or target registry!";
	public static final String NO_MODULE_FOR_SELECTED_PRODS = "In the top-level install script, "
	 	+ "there is no supporting modules for the selected products";
	public static final String NO_MODULE_FROM_INSTALL_IMAGE = "There are no modules in the install image";
    public static final String INCONSISTENT_SUPPORTING_VERSIONS_FOR_SELECTED_PRODS =
        "Please check the consistency of the supporting versions of this module for different selected products "
         + "in the install script. For example, if product1 needs only modA$1.0, but product2 needs only modA$1.1 "
         + "or modA$1.2, then there is no solution to install both product1 and product2.";
    public static final String INCONSISTENT_VERS_BTW_TOPLEVE_AND_TARGETANDIMAGE = 
		 "The dependency algorithm cannot proceed because there is a conflict between the supporting versions "
		 + "of a top-level module and the available versions of this module in install image and target registry.";
	public static final String EMPTY_COMPATIBILITY_MATRIX = "The compatibility matrix is empty!";
	public static final String CYCLE_IN_DEPENDENCY_GRAPTH = "No solution: There is a cycle in the module name dependency graph!";
	public static final String MODULES_INCONSISTENCY_BTW_COMPMATRIX_INSTALLIMAGE = "Some modules in install image do not exist in compatibility matrix!";
	public static final String MODULES_INCONSISTENCY_BTW_COMPMATRIX_TARGETSYSTEM = "Some modules in target registry do not exist in compatibility matrix!";
	public static final String MODULES_INCONSISTENCY_BTW_COMPMATRIX_SELECTED_PRODS = "Some modules needed by the selected products do not exist in compatibility matrix!";
	public static final String MISSING_MODULE_VERSION_IN_FILTERED_UNION_TARGET_AND_IMAGE = 
			"There is some module with no candidate version from the union of modules from "
			+ "install image and targe registry. This should not happen. Please report this error!";
	/**
	 * Both topological sorts throw this when a module name has no key in the weights map; they
	 * append ", module name=" and the name themselves and use the one-string constructor, so no
	 * colon is added.
	 */
	public static final String MISSING_MODULE_IN_COMPMATRIX = "Could not find module in the compatibility matrix ";
	/**
	 * Raised only after the key check has passed, so it signals a weights map that holds the
	 * module name mapped to null.
	 */
	public static final String EMPTY_TOPO_WEIGHT_FOR_A_MODULE = "The topological weight for a module is NULL! This should not happen. please report this error!";
	public static final String NO_SOLUTION_FROM_BFS = "There is no solution for the given input data!";
    public static final String SOLUTION_AND_TARGET_NOT_COMPATIBLE
        = "The solution by the dependency algorithm is incompatible with the modules in target system!";
    /**
     * Thrown when the parts before the second dot differ, e.g. installed 10.1.C1d against target
     * 10.2.C1d compares 10.1 with 10.2.
     */
    public static final String SERVICE_PACK_PRODUCT_NOT_COMPATIBLE =
	    "The product version you are upgrading from is not compatible with the product version of the service pack. "
	    + "Service packs can only be applied to environments with the same product release.";

    /*
     * Constructors
     */
	public InstallerDependencyException(String s, Throwable t) {
		super(s, t);
	}

	public InstallerDependencyException(String s) {
		super(s);
	}

	/**
	 * Joins the texts the same way as the two-string form and keeps the cause for the stack trace.
	 */
	public InstallerDependencyException(String s, String additionalReason,
			Throwable t) {
		super(s + ":" + additionalReason, t);
	}

	/**
	 * Example: INVALID_MODNAME_VERSION_FORMAT with " input string = mod$" yields the format text,
	 * then ":", then " input string = mod$".
	 */
	public InstallerDependencyException(String s, String additionalReason) {
		super(s + ":" + additionalReason);
	}


}
