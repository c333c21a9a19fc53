/*
 * Builds installer directory paths as strings from a parameter map, joining the looked-up values
 * with the platform separator.
 */
package com.selneren.installer.seed;

import java.io.File;
import java.util.Map;

public class SeedDataUtil {

	public static String generateDestinationDir(Map<String, String> params) {
		StringBuffer sb = new StringBuffer();
		
		sb.append(params.get("installDirectory")).append(File.separatorChar)
		.append("reports");
		
		return sb.toString();
	}

	public static String generateSeedPath(Map<String, String> params) {
		StringBuffer sb = new StringBuffer();
		
		// On Unix, installerImageDirectory=/img, Module.location=core, Module.name=auth gives
		// /img/modules/core/auth-db/seed-data; an absent key appends the text "null".
		sb.append(params.get("installerImageDirectory")).append(File.separatorChar)
		.append("modules").append(File.separatorChar)
		.append(params.get("Module.location")).append(File.separatorChar)
		.append(params.get("Module.name")).append("-db").append(File.separatorChar)
		.append("seed-data");
		
		return sb.toString();
	}
	
}
