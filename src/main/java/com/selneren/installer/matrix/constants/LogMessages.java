/*
 * Keeps shared message texts for empty module names, versions or version lists and for finding no
 * available modules, as public static fields that are not final.
 */
package com.selneren.installer.matrix.constants;

public class LogMessages
{
	public static String EMPTY_MOD_NAME = "Module name is empty or null";
	
	public static String EMPTY_MOD_VERSION = "Module version is empty or null";
	
	public static String EMPTY_MOD_VERSIONLIST = "Module version list is empty or null";
	
	public static String NO_MODULES_FOR_SELECTED_PRODUCTS = "There is no supporting modules for selected products.";
	
	public static String EMPTY_UNION_TARGET_AND_IMAGE = "There is no module available from install image or target system!";
}
